package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FontStyle

/**
 * Key identifying a typeface by name, weight and style.
 */
internal data class TypefaceKey(
    val name: String,
    val weight: Int,
    val style: FontStyle,
)
