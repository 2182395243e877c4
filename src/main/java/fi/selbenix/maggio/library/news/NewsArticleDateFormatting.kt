package fi.selbenix.maggio.library.news

/**
 * Formats the publication (and update) date shown for an article in a news list.
 */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
