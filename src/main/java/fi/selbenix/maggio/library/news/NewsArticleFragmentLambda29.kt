/*
 * Argument-free function object returning the result of NewsArticleFragment.createEmptyState.
 */
package fi.selbenix.maggio.library.news

class NewsArticleFragmentLambda29 : () -> Any? {
    override fun invoke(): Any? {
        return NewsArticleFragment.createEmptyState()
    }
}
