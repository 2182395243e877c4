/*
 * Closed set of the three sized item kinds: article, title and banner ad. Each wraps its item and
 * exposes a common displayItem. Only articles carry group and carousel info, so titles and banner
 * ads always count as first in their group and never as inside a carousel.
 */
package fi.selbenix.maggio.library.n3k

public sealed class SizedItem {
    public data class Article(val item: ArticleItem) : SizedItem()
    public data class Title(val item: TitleItem) : SizedItem()
    public data class BannerAd(val item: BannerAdItem) : SizedItem()

    /**
     * Null for titles and banner ads.
     */
    public val article: ArticleItem? get() = (this as? Article)?.item

    public val displayItem: DisplayItem get() = when (this) {
        is Article -> item.displayItem
        is Title -> item.displayItem
        is BannerAd -> item.displayItem
    }

    public val isFirstInGroup: Boolean
        get() = when (this) {
            is Article -> item.articleInfo.isFirstInGroup
            is Title, is BannerAd -> true
        }

    public val isInsideCarousel: Boolean
        get() = when (this) {
            is Article -> item.articleInfo.isInsideCarousel
            else -> false
        }
}
