/*
 * Suspend block that reports the paymeter get-access tap to analytics for the fragment's current
 * article.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.analytics.onPaymeterGetAccessTapped
import kotlinx.coroutines.CoroutineScope

internal class NewsArticleFragmentOnCreateViewClosure2x1(
    private val fragment: NewsArticleFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val article = fragment.currentArticle()
        // With no current article, nothing is reported.
        if (article != null) {
            onPaymeterGetAccessTapped(article)
        }
    }
}
