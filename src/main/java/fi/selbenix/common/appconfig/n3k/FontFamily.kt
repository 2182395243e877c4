/*
 * Names a font family and lists the font files that supply it.
 */
package fi.selbenix.common.appconfig.n3k

data class FontFamily(
    val familyName: String,
    val sources: List<FontSource>
)
