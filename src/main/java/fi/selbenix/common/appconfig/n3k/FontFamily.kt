package fi.selbenix.common.appconfig.n3k

internal data class FontFamily(
    val familyName: String,
    val sources: List<FontSource>
)
