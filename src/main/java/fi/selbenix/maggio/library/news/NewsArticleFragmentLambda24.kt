/*
 * Argument-free function object returning the result of NewsArticleFragment.provideLoadingState.
 */
package fi.selbenix.maggio.library.news

class NewsArticleFragmentLambda24 : () -> Any? {
    override fun invoke(): Any? {
        return NewsArticleFragment.provideLoadingState()
    }
}
