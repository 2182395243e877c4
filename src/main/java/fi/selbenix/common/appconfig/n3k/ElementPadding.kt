/*
 * Represents padding as one ParsedPadding for all sides, a vertical and horizontal pair, or four
 * separate sides.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ElementPadding {
    data class Single(val padding: ParsedPadding) : ElementPadding()

    data class Directional(
        val vertical: ParsedPadding,
        val horizontal: ParsedPadding,
    ) : ElementPadding()

    data class AllSides(
        val top: ParsedPadding,
        val right: ParsedPadding,
        val bottom: ParsedPadding,
        val left: ParsedPadding,
    ) : ElementPadding()

    /**
     * These casts return this instance as that case, or null for any other case.
     */
    val asSingle: Single? get() = this as? Single
    val asDirectional: Directional? get() = this as? Directional
    val asAllSides: AllSides? get() = this as? AllSides
}
