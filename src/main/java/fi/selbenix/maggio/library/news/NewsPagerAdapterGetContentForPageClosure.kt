/*
 * Runs as a suspend function object that loads one pager entry's article into its web view. It
 * configures the view through the adapter's listener and event processor, then asks the adapter to
 * load either an external URL or the article body after a delay.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import kotlinx.coroutines.CoroutineScope

internal class NewsPagerAdapterGetContentForPageClosure(
    private val entry: NewsArticleFragmentArticles.SwiperEntry,
    private val webViewHolder: WebViewHolder,
    private val adapter: NewsPagerAdapter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any throwable is logged and ends the call before the web view is shown, including a
        // failed cast when the entry is not an Article.
        val article = try {
            (entry as NewsArticleFragmentArticles.SwiperEntry.Article).articleFeedArticle()
        } catch (it: Throwable) {
            Log.error("Error fetching article for entry $entry: $it")
            return
        }
        webViewHolder.webView.visibility = View.VISIBLE
        if (article.shouldBeLoadedFromExternalUrl()) {
            configureArticleMraidWebViewWrapper(
                webViewHolder,
                (entry as NewsArticleFragmentArticles.SwiperEntry.Article).article.publisherId,
                entry.article.contentHash,
                true,
                adapter.webViewListener,
                adapter.httpEventProcessor,
            )
            // Without an external URL the view stays configured, but nothing loads and
            // holder.article is not set.
            val contentExternalUrl = article.contentExternalUrl ?: return
            // A missing decorator or a null result from it falls back to the undecorated URL.
            val urlAnalyticsDecorator = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(contentExternalUrl) ?: contentExternalUrl
            adapter.loadLinkAfterDelay(webViewHolder, urlAnalyticsDecorator)
        } else {
            configureArticleMraidWebViewWrapper(
                webViewHolder,
                (entry as NewsArticleFragmentArticles.SwiperEntry.Article).article.publisherId,
                entry.article.contentHash,
                false,
                adapter.webViewListener,
                adapter.httpEventProcessor,
            )
            adapter.loadArticleAfterDelay(webViewHolder, entry.article)
        }
        webViewHolder.article = article
    }
}
