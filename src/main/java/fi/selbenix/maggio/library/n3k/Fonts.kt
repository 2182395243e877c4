/*
 * Turns a text style's family, style, weight and size into a FontDescriptor that holds an Android
 * Typeface. Three reserved family names map to platform typefaces. Any other name is looked up in
 * the configured families and loaded from a file in the asset pack. Both paths share one
 * concurrent cache keyed by name, weight and style, so a typeface that was built or loaded once is
 * reused.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface
import android.os.Build
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.FontFamily
import fi.selbenix.common.appconfig.n3k.FontStyle
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.TextStyleValue
import fi.selbenix.maggio.library.Provider
import java.util.concurrent.ConcurrentHashMap

data class Fonts(val families: List<FontFamily>) {

    companion object {
        const val TEXT_SIZE_MULTIPLIER_NAME = "textSizeMultiplier"

        fun make(spec: LayoutSpecification): Fonts {
            return Fonts(spec.fonts)
        }
    }

    private val typefaceCache = ConcurrentHashMap<TypefaceKey, Typeface>()

    fun fontDescriptor(textStyleValue: TextStyleValue, size: Double): FontDescriptor? =
        fontDescriptor(textStyleValue.family, textStyleValue.style, textStyleValue.weight, size)

    /**
     * Returns null when no family has this name or when none of its sources matches both style and
     * weight exactly. If there are duplicates, the first match wins.
     */
    fun fontDescriptor(family: String, style: FontStyle, weight: Int, size: Double): FontDescriptor? {
        when (family) {
            "system" -> return systemFont(Typeface.DEFAULT, 0, weight, size)
            "system-italic" -> return systemFont(Typeface.DEFAULT, 1 shl 1, weight, size)
            "system-monospaced-digits" -> return systemFont(Typeface.MONOSPACE, 0, weight, size)
        }

        val fontSource = families.firstOrNull { it.familyName == family }
            ?.sources?.firstOrNull { it.style == style && it.weight == weight }
            ?: return null

        return FontDescriptor(
            typeface = createTypeface(TypefaceKey(fontSource.file, fontSource.weight, fontSource.style)),
            size = size,
        )
    }

    private fun createTypeface(key: TypefaceKey): Typeface {
        typefaceCache[key]?.let {
            return it
        }

        // Only a successful file load is cached. If the asset pack or the file is absent, the code
        // falls through to the fallback.
        assetPack?.fontFile(key.name)
            ?.let { file ->
                return Typeface.createFromFile(file).also { typefaceCache[key] = it }
            }

        Log.error("unable to load font file with name: $key")
        // The fallback is not cached, so each call logs the error and creates it again.
        return Typeface.create(key.name, Typeface.NORMAL)
    }

    /**
     * This is a getter, so the provider is read again on every access.
     */
    private val assetPack get() =
        Provider.static.assetPackProvider.assetPack

    private fun systemFont(typeface: Typeface, textStyle: Int, weight: Int, size: Double): FontDescriptor =
        FontDescriptor(systemTypeface(typeface, textStyle, weight), size)

    private fun systemTypeface(typeface: Typeface, textStyle: Int, weight: Int): Typeface {
        val isItalic = textStyle and Typeface.ITALIC != 0

        val key = TypefaceKey(
            name = if (typeface === Typeface.MONOSPACE) "monospace" else "sans-serif",
            weight = weight,
            style = if (isItalic) FontStyle.ITALIC else FontStyle.NORMAL,
        )

        typefaceCache[key]?.let {
            return it
        }

        val typeface = when {
            // Before API 28, weight becomes only bold or not bold. For example, 600 gives BOLD and
            // 500 gives NORMAL.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.P -> {
                val isBold = weight > 500
                val style = when {
                    isItalic && isBold -> Typeface.BOLD_ITALIC
                    isItalic -> Typeface.ITALIC
                    isBold -> Typeface.BOLD
                    else -> Typeface.NORMAL
                }

                Typeface.create("sans-serif", style)
            }
            else -> {
                // Creating a typeface with an exact weight and an italic flag needs API 28 or
                // later.
                @Suppress("deprecation")
                Typeface.create(typeface, weight, isItalic)
            }
        }

        typefaceCache[key] = typeface

        return typeface
    }
}
