/*
 * Maps each NewsNetworkingArticleData through NewsArticleFragment.extractArticle and returns that
 * result.
 */
package fi.selbenix.maggio.library.news

class NewsArticleFragmentLambda8 : (NewsNetworkingArticleData) -> Any? {
    override fun invoke(data: NewsNetworkingArticleData): Any? {
        return NewsArticleFragment.extractArticle(data)
    }
}
