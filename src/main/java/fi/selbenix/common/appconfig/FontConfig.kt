/*
 * Gson model for a font entry, mapped from the "name" and "size" keys.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName

public data class FontConfig(
  @SerializedName("name") val name: String,
  @SerializedName("size") val size: Float
)
