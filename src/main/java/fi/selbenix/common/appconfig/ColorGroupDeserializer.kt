/*
 * Gson deserializer that builds a ColorGroup from either a single hex string, used for both
 * themes, or an object holding "dark" and "light" hex strings.
 */
package fi.selbenix.common.appconfig

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type

public class ColorGroupDeserializer : JsonDeserializer<ColorGroup> {
  override public fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): ColorGroup {
    if (json == null) {
      throw JsonParseException("Null json")
    }

    // A string primitive gives the same color for both themes, while numbers and booleans are
    // rejected. Anything else is read as an object, so a JSON array makes asJsonObject throw.
    if (json.isJsonPrimitive && json.asJsonPrimitive.isString) {
      val colorString = json.asString
      val lightColor = Color.parseColor(getColorString(colorString))
      val darkColor = Color.parseColor(getColorString(colorString))
      return ColorGroup(darkColor, lightColor)
    } else if (json.isJsonPrimitive) {
      throw JsonParseException("Color format not supported json")
    }

    val jsonObject = json.asJsonObject
    val darkColor = Color.parseColor(getColorString("dark", jsonObject))
    val lightColor = Color.parseColor(getColorString("light", jsonObject))
    return ColorGroup(darkColor, lightColor)
  }
}
