/*
 * Keeps a rendered item's frame and optional baseline offsets and exposes its coordinates by name.
 */
package fi.selbenix.maggio.library.n3k

/**
 * Represents the relative position of a rendered item inside an article.
 **/
data class ArticleRelativePositionedItem(
    val frame: LayoutRect,
    val firstBaseline: Double?,
    val lastBaseline: Double?,
) : EvaluationNamespace {
    /**
     * Baselines are stored as offsets from frame.y and returned as absolute y, so y 10 with
     * firstBaseline 12 gives 22. A null offset falls back to frame.maxY, and "baseline" gives the
     * same value as "firstBaseline".
     */
    override fun get(name: String): Any? = when (name) {
        "maxX" -> frame.maxX
        "maxY" -> frame.maxY
        "midX" -> frame.midX
        "midY" -> frame.midY
        "minX" -> frame.x
        "minY" -> frame.y
        "x" -> frame.x
        "y" -> frame.y
        "width" -> frame.width
        "height" -> frame.height
        "baseline" -> (firstBaseline?.let { frame.y + it } ?: frame.maxY)
        "firstBaseline" -> (firstBaseline?.let { frame.y + it } ?: frame.maxY)
        "lastBaseline" -> (lastBaseline?.let { frame.y + it } ?: frame.maxY)
        else -> null
    }
}
