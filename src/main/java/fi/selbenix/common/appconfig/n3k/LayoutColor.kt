/*
 * Links a color's list of name parts with its set of color variants.
 */
package fi.selbenix.common.appconfig.n3k

data class LayoutColor(
    val name: List<String>,
    val variants: ColorVariants
)
