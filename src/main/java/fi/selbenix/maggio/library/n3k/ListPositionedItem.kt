/*
 * Puts each positioned list entry (article, banner ad, section title or empty vertical space)
 * under one sealed type, so a single list can hold them all.
 */
package fi.selbenix.maggio.library.n3k

sealed class ListPositionedItem {
    data class Article(val positionedArticle: PositionedArticle) : ListPositionedItem()
    data class BannerAd(val bannerAd: PositionedBannerAd) : ListPositionedItem()
    data class SectionTitle(val title: PositionedSectionTitle) : ListPositionedItem()
    data class EmptyVerticalSpace(
        val emptyVerticalSpace: PositionedEmptyVerticalSpace
    ) : ListPositionedItem()

    // Null unless this item is an article.
    val article: PositionedArticle?
        get() = (this as? Article)?.positionedArticle

    /**
     * The when covers all four variants, so a new variant will not compile until it is handled
     * here. Each variant maps to its wrapped value's PositionedItem.
     */
    val positionedItem: PositionedItem
        get() = when (val it = this) {
            is Article -> it.positionedArticle.positionedItem
            is SectionTitle -> it.title.positionedItem
            is BannerAd -> it.bannerAd.positionedItem
            is EmptyVerticalSpace -> it.emptyVerticalSpace.positionedItem
        }
}
