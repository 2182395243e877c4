/*
 * Maps each NewsNetworkingArticleData through NewsArticleFragment.toArticleIdentification and
 * returns that result.
 */
package fi.selbenix.maggio.library.news

class NewsArticleFragmentLambda31 : (NewsNetworkingArticleData) -> Any? {
    override fun invoke(data: NewsNetworkingArticleData): Any? {
        return NewsArticleFragment.toArticleIdentification(data)
    }
}
