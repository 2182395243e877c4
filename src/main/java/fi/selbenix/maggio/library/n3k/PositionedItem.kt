/*
 * Places a display item in a frame relative to its parent, keeping the parent's offset within the
 * article. It serves as an EvaluationNamespace, so expressions can read its geometry and baselines
 * by name.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedItem(
    val frame: LayoutRect,
    val parentInArticle: LayoutPoint,
    val displayItem: DisplayItem,
    val children: List<PositionedItem>
) : EvaluationNamespace {
    val nodeId: String?
        get() = displayItem.nodeId

    /**
     * Text, image, rectangle and video items can be squeezed, while styling and spacers cannot.
     * The when has no else branch, so each new DisplayItem kind needs its own case here.
     */
    val isSqueezable: Boolean
        get() = when (displayItem) {
            is DisplayItem.Text -> true
            is DisplayItem.Image -> true
            is DisplayItem.Rectangle -> true
            is DisplayItem.Styling -> false
            is DisplayItem.Video -> true
            DisplayItem.Spacer -> false
        }

    /**
     * Any name not listed yields null.
     */
    override fun get(name: String): Any? = when (name) {
        "height" -> frame.height
        "width" -> frame.width
        "x", "minX" -> frame.x
        "y", "minY" -> frame.y
        "midX" -> frame.midX
        "midY" -> frame.midY
        "maxX" -> frame.maxX
        "maxY" -> frame.maxY
        "baseline", "firstBaseline" -> (displayItem as? DisplayItem.Text)?.let { displayItem -> frame.y + displayItem.padding.top + displayItem.textFirstBaseline } ?: frame.maxY
        "lastBaseline" -> (displayItem as? DisplayItem.Text)?.let { displayItem -> frame.y + displayItem.padding.top + displayItem.textLastBaseline } ?: frame.maxY
        "articleFrame" -> ArticleRelativePositionedItem(
            frame = LayoutRect(
                x = parentInArticle.x + frame.x,
                y = parentInArticle.y + frame.y,
                width = frame.width,
                height = frame.height
            ),
            firstBaseline = (displayItem as? DisplayItem.Text)?.let { displayItem -> displayItem.padding.top + displayItem.textFirstBaseline },
            lastBaseline = (displayItem as? DisplayItem.Text)?.let { displayItem -> displayItem.padding.top + displayItem.textLastBaseline }
        )
        else -> null
    }
}
