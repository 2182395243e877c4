/*
 * Resolves a font name to a Typeface. Names beginning with "default", plus "system-italic" and
 * "system-monospaced-digits", map to built-in platform faces. Every other name is loaded from the
 * asset pack's font file. Loaded faces are kept in a file-level map, so each asset font is read
 * from disk only once.
 */
@file:JvmName("TypefaceFactory")

package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider

import java.util.HashMap

/**
 * Keyed by the requested name. Only faces loaded from asset files are stored here, never the
 * fallbacks.
 */
private val typeFaceCache = HashMap<String, Typeface>()

private fun createTypeFace(typeFaceName: String): Typeface {

    //Does this font already exist in the cache?
    typeFaceCache[typeFaceName]?.let {
        return it
    }

    //Does the file exist in the asset pack?
    Provider.static.assetPackProvider.assetPack?.fontFile(typeFaceName)?.let { fontFile ->
        return Typeface.createFromFile(fontFile).also {
            typeFaceCache[typeFaceName] = it
        }
    }

    Log.error("unable to load font file with name: $typeFaceName")
    // The fallback is not cached, so a missing font is looked up and logged again on every call.
    return Typeface.create(typeFaceName, Typeface.NORMAL)
}

private fun defaultTypefaceFromName(typeFaceName: String): Typeface {

    return when (typeFaceName) {
        "system", "default" -> Typeface.DEFAULT
        "system-italic" -> Typeface.create("sans-serif", Typeface.ITALIC)
        "default-bold" -> Typeface.DEFAULT_BOLD
        "default-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
        "default-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
        "default-monospaced-digits", "system-monospaced-digits" -> Typeface.MONOSPACE
        else -> Typeface.DEFAULT
    }
}

/**
 * Matches by prefix, so "default-light" and "default-bold" both count as built-in.
 */
private fun isDefaultFontName(typeFaceName: String) = typeFaceName.startsWith("default") ||
        typeFaceName == "system-italic" || typeFaceName == "system-monospaced-digits"

fun typefaceFromName(fontName: String): Typeface =
        when {
            isDefaultFontName(fontName) -> {
                defaultTypefaceFromName(fontName)
            }
            else -> {
                createTypeFace(fontName)
            }
        }
