/*
 * Converts hex color strings from config into the #-prefixed form that Color.parseColor accepts.
 */
@file:JvmName("ColorGroupKt")

package fi.selbenix.common.appconfig

import com.google.gson.JsonObject
import fi.selbenix.common.Log

public fun getColorString(colorString: String): String {
  // Only 6 or 8 digits are handled; for example, "11223380" becomes "#80112233".
  return when (colorString.length) {
    6 -> "#$colorString"
    // RRGGBBAA is turned into #AARRGGBB
    8 -> "#${colorString.subSequence(colorString.length - 2, colorString.length)}${colorString.subSequence(0, colorString.length - 2)}"
    else -> {
      // Other lengths, an empty string included, are logged and replaced by opaque black.
      Log.warn("color not supported = $colorString")
      "#000000"
    }
  }
}

/**
 * A missing key makes get return null, so asString throws.
 */
public fun getColorString(key: String, jsonObject: JsonObject): String {
  return getColorString(jsonObject.get(key).asString)
}
