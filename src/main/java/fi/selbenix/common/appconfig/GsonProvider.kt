/*
 * Supplies one shared Gson, built lazily on first use, with custom adapters for Date, Guid and URL
 * fields.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import fi.selbenix.common.Guid
import java.net.URL
import java.util.Date

public object GsonProvider {
  public val defaultGson: Gson by lazy {
    GsonBuilder().apply {
      registerTypeAdapter(Date::class.java, ThrowingDateParser())
      registerTypeAdapter(Guid::class.java, GuidParser())
      registerTypeAdapter(URL::class.java, UrlParser())
    }.create()
  }
}
