/*
 * Pairs a light-theme color with a dark-theme color, and single uses one color for both.
 */
package fi.selbenix.common.appconfig.n3k

data class ColorVariants(
    val light: Color,
    val dark: Color,
) {
    companion object {
        fun single(color: Color): ColorVariants {
            return ColorVariants(
                light = color,
                dark = color,
            )
        }
    }
}
