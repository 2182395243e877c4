/*
 * Pairs an article with its placement, a row-break flag and optional stickiness.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedArticle(
    val articleItem: ArticleItem,
    val positionedItem: PositionedItem,
    val startsNewRow: Boolean,
    val sticky: Sticky?
) {
    /**
     * Computed on each read from the article's info, so it is never stored separately.
     */
    val isInsideCarousel: Boolean
        get() = articleItem.articleInfo.isInsideCarousel
}
