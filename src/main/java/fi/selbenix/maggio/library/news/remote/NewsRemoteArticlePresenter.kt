/*
 * Downloads an article by its id in a coroutine and pushes a fragment that shows it, with the
 * remote-articles display configuration. The outcome goes to the optional completion callback:
 * false when the download fails, otherwise whether the fragment was pushed.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleFragmentFactory
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows an article that is in none of the app's feeds: the article is downloaded by its publisher id
 * from the remote articles base URL (through [fi.selbenix.maggio.library.news.NewsNetworking]) and shown alone.
 */
class NewsRemoteArticlePresenter(
    val config: RemoteArticlesConfig,
    private val scope: CoroutineScope,
) {
    /**
     * Returns at once; completion runs later from the launched coroutine.
     */
    fun presentArticleWithId(
        id: String,
        hostActivity: Activity,
        origin: NavigationSource,
        animated: Boolean,
        userProfile: UserProfile,
        completion: ((Boolean) -> Unit)?,
    ) {
        scope.launch {
            val article = try {
                // An unavailable networking object raises an error, which the catch below turns
                // into a failed completion.
                val networking = Provider.asyncOptionalSingle(AsyncProvider::newsNetworking).valueOrThrow().value
                    ?: error("News networking is not available")
                // valueOrThrow throws on a failed download, so any failure ends in the catch
                // block.
                networking.articleFeedArticle(id, null).map { it.article.makeArticle() }.valueOrThrow()
            } catch (e: Throwable) {
                Log.warn("Could not get the remote article $id: $e")
                // Failure is reported as false, and the coroutine stops before any fragment work.
                completion?.invoke(false)
                return@launch
            }

            val didOpen = NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                hostActivity,
                article,
                config.singleArticleDisplayConfiguration,
                origin,
                false,
                userProfile,
            )
            // Reports whether the factory pushed the article fragment.
            completion?.invoke(didOpen)
        }
    }
}
