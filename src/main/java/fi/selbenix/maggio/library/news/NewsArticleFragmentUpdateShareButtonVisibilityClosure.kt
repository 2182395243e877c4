/*
 * Shows or hides the fragment's share button by whether the current article's feed entry has a
 * share link. The feed lookup goes through newsNetworking; a failed fetch is logged and hides the
 * button.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import kotlinx.coroutines.CoroutineScope

internal class NewsArticleFragmentUpdateShareButtonVisibilityClosure(
    private val fragment: NewsArticleFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Without an article or networking, the button keeps its current visibility.
        val article = fragment.currentArticle() ?: return
        val newsNetworking = fragment.newsNetworking ?: return
        newsNetworking.articleFeedArticle(article)
            ?.map { data: NewsNetworkingArticleData -> data.article }
            ?.subscribeBy({ failure ->
                Log.warn("Failed to fetch article for $article: $failure")
                fragment.shareArticleButton?.visibility = View.GONE
            }) { feedArticle ->
                if (feedArticle.shareLinkUrl.isNullOrEmpty()) {
                    fragment.shareArticleButton?.visibility = View.GONE
                } else {
                    fragment.shareArticleButton?.visibility = View.VISIBLE
                }
            }
    }
}
