/*
 * Sealed wrapper so article, title and banner-ad info can be matched exhaustively.
 */
package fi.selbenix.maggio.library.n3k

sealed class ItemInfo {
    data class Article(val info: ArticleInfo) : ItemInfo()
    data class Title(val info: TitleInfo) : ItemInfo()
    data class BannerAd(val info: BannerAdInfo) : ItemInfo()
}
