/*
 * Maps font names to Typefaces: "default" and "system" give Typeface.DEFAULT, and other names load
 * that font file from the current global asset pack.
 */
@file:JvmName("AssetPackProviderKt")

package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface

import fi.selbenix.maggio.library.Provider

@JvmOverloads
fun typeface(fontName: String, default: Typeface = Typeface.DEFAULT): Typeface =
    if (fontName == "default" || fontName == "system") {
      Typeface.DEFAULT
    } else {
      val assetPack = Provider.static.assetPackProvider.assetPack
      val fontFile = assetPack?.fontFile(fontName)
      val typeface = fontFile?.let { Typeface.createFromFile(it) }
      // With no pack or no matching font, the given default is returned; optionalTypeface returns
      // null instead.
      typeface ?: default
    }

fun optionalTypeface(fontName: String?): Typeface? {
  if (fontName == null) {
    return null
  }

  return if (fontName == "default" || fontName == "system") {
    Typeface.DEFAULT
  } else {
    val assetPack = Provider.static.assetPackProvider.assetPack
    val fontFile = assetPack?.fontFile(fontName)
    val typeface = fontFile?.let { Typeface.createFromFile(it) }
    typeface
  }
}
