package fi.selbenix.maggio.library.news

/**
 * An item of a news feed: an article or a banner ad.
 */
interface NewsItem {

    enum class NewsItemType {
        ARTICLE,
        AD,
    }

    val itemType: NewsItemType
}
