/*
 * Creates news article openers for an activity.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter

import kotlinx.coroutines.CoroutineScope

class NewsArticleOpenerController(
    private val activity: Activity,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) : NewsArticleOpenerFactory {
    /**
     * Built once from the profile's filtered tab configurations, or from an empty array if there
     * are none. Every opener shares this one instance.
     */
    private val pushNewsArticleProvider =
        PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: arrayOf())

    /**
     * Returns null when the profile has no app config. The remote presenter is created only when a
     * remote articles config exists.
     */
    override fun newArticleOpener(): NewsArticleOpener? {
        if (userProfile.appConfig == null) {
            return null
        }

        return NewsArticleOpener(
            newsArticleProvider = pushNewsArticleProvider,
            userProfile = userProfile,
            activity = activity,
            remoteArticlesPresenter = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let {
                NewsRemoteArticlePresenter(it, scope)
            },
        )
    }
}
