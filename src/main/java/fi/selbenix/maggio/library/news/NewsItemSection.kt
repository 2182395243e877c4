package fi.selbenix.maggio.library.news

/**
 * A section of news items on news feed
 */
data class NewsItemSection(
    val title: String,
    val articles: List<NewsItem>,
)
