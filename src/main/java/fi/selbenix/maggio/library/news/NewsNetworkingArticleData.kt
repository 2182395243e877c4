/*
 * Pairs a news feed article with the raw bytes of its content.
 */
package fi.selbenix.maggio.library.news

class NewsNetworkingArticleData(
    val article: NewsArticleFeedArticle,
    val data: ByteArray
)
