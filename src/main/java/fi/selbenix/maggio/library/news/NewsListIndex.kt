package fi.selbenix.maggio.library.news

/**
 * Represents a position of a news item on news feed, including section and index in that section
 */
data class NewsListIndex(
    val row: Int,
    val item: Int,
)
