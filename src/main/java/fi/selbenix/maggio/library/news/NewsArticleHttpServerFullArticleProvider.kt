package fi.selbenix.maggio.library.news

/**
 * Gives the full article (the article feed's entry) behind a publisher id and content hash.
 */
interface NewsArticleHttpServerFullArticleProvider {
    fun getFullArticle(publisherId: String, articleId: String?): NewsArticleFeedArticle?
}
