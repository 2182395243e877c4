/*
 * Holds a light and a dark color int and returns the one for a given color mode, with conversions
 * to and from the app-config ColorGroup and ColorVariants types.
 */
package fi.selbenix.maggio.library.n3k

import androidx.annotation.ColorInt
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.n3k.ColorVariants

data class DisplayColorVariants(
    @ColorInt val light: Int,
    @ColorInt val dark: Int
) {

    @ColorInt fun color(mode: ColorMode): Int {
        return when (mode) {
            ColorMode.DARK -> dark
            ColorMode.LIGHT -> light
        }
    }

    fun toColorGroup(): ColorGroup {
        // Passed positionally as dark then light; fromColorGroup reads the same two fields back by
        // name.
        return ColorGroup(this.dark, this.light)
    }

    companion object {
        /**
         * Color int 0 is fully transparent, in both modes.
         */
        val clear = DisplayColorVariants(0, 0)

        fun single(c: Int): DisplayColorVariants {
            return DisplayColorVariants(light = c, dark = c)
        }

        fun specColors(variants: ColorVariants): DisplayColorVariants {
            return DisplayColorVariants(light = variants.light.asColorInt, dark = variants.dark.asColorInt)
        }

        /**
         * A null group yields null, not clear.
         */
        fun fromColorGroup(group: ColorGroup?): DisplayColorVariants? {
            return group?.let {
                DisplayColorVariants(dark = group.dark, light = group.light)
            }
        }
    }
}
