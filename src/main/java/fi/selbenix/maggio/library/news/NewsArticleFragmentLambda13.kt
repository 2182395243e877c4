/*
 * Forwards each set of ids to NewsArticleFragment.onArticleIdsChanged, passing along the held
 * fragment.
 */
package fi.selbenix.maggio.library.news

class NewsArticleFragmentLambda13(
    val fragment: NewsArticleFragment
) : (Set<String>) -> Any? {
    override fun invoke(ids: Set<String>): Any? {
        return NewsArticleFragment.onArticleIdsChanged(fragment, ids)
    }
}
