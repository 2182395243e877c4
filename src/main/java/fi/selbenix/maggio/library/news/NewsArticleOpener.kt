/*
 * Opens a news article in the host activity, either from a publisher item id or from an article
 * object already in hand. openArticleId asks the provider to look up the id and finishes inside
 * its callback. Ids that are not found locally go to the remote presenter when one exists. Found
 * articles are pushed as a fragment, with a group id from the caller or derived from the feed URL
 * by groupIdForFeedUrl. openRemoteArticle sends contentless articles to the remote presenter and
 * pushes the others directly.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity

import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource

class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * Returns null without an app config, and a fixed library group name when the config defines
     * no tab groups. Otherwise it returns the name of the group holding the first tab whose news
     * feed URL equals feedUrl, or null if no tab or group matches.
     */
    private fun groupIdForFeedUrl(feedUrl: String): String? {
        val appConfig = userProfile.appConfig ?: return null
        val tabGroups = appConfig.tabGroups ?: return "_richie_library_"

        // Finds the tab group containing the tab whose news feed URL matches.
        val tab = appConfig.tabConfigurations
            ?.firstOrNull { it.newsFeedConfig?.url == feedUrl }
            ?: return null

        // Only the first matching tab is checked, so the same feed URL on a tab in another group
        // is never reached.
        val group = tabGroups.find { it.hasTabId(tab.identifier) } ?: return null
        return group.name
    }

    fun openArticleId(
        id: String,
        groupId: String?,
        openEvent: NavigationSource,
        addToBackStack: Boolean,
        animated: Boolean,
        completion: ((Boolean) -> Unit)?,
    ) {
        // The result arrives asynchronously through this callback. In the remote branch, the
        // presenter is handed the completion and takes over calling it.
        newsArticleProvider.findArticleForPublisherItemId(id) { localArticle, remoteConfig ->
            if (localArticle == null && remoteArticlesPresenter != null) {
                // Not found locally, present it as a remote article.
                remoteArticlesPresenter.presentArticleWithId(
                    id = id,
                    hostActivity = activity,
                    origin = openEvent,
                    animated = animated,
                    userProfile = userProfile,
                    completion = completion,
                )
                return@findArticleForPublisherItemId
            }

            // This is reached when the article is missing and there is no presenter, or when the
            // feed config is missing. Both cases report false.
            if (localArticle == null || remoteConfig == null) {
                Log.warn("Did not get required information for showing article.")
                completion?.invoke(false)
                return@findArticleForPublisherItemId
            }

            // A caller-supplied group id wins, and the lookup runs only when it is null.
            val finalGroupId: String? = groupId ?: groupIdForFeedUrl(remoteConfig.url)

            RichieErrorReporting.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
            // A missing group id is only reported: the article still opens, with a null group id.
            if (finalGroupId == null) {
                RichieErrorReporting.sendErrorReport(
                    "Article was found among our local articles but we don't have a group id for it.",
                    "Extra info",
                    mapOf(
                        "ARTICLE_CONTENT_HASH" to localArticle.contentHash,
                        "PUBLISHER_UUID" to localArticle.publisherId,
                        "SECTION_URL" to localArticle.sourceFeedUrl,
                        "FEED_CONFIG_URL" to remoteConfig.url,
                    ),
                )
            }

            val didOpen = NewsArticleFragmentFactory.pushNewsArticleFragment(
                activity = activity,
                userProfile = userProfile,
                configuration = remoteConfig.articlesDisplayConfiguration,
                navigationSource = openEvent,
                article = localArticle,
                groupId = finalGroupId,
                disableSwipe = true,
            )
            completion?.invoke(didOpen)
        }
    }

    fun openRemoteArticle(article: NewsArticle, openEvent: NavigationSource, completion: (Any?) -> Unit) {
        // Contentless articles are presented by publisher id without animation. With no presenter,
        // the method returns without calling completion.
        if (article.isContentless) {
            val remotePresenter = remoteArticlesPresenter ?: return

            return remotePresenter.presentArticleWithId(
                id = article.publisherId,
                hostActivity = activity,
                origin = openEvent,
                animated = false,
                userProfile = userProfile,
                completion = completion,
            )
        }

        // This is null when there is no presenter, and the factory then receives a null
        // configuration.
        val remoteArticleConfiguration = remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration

        completion(
            NewsArticleFragmentFactory.pushNewsArticleFragmentForRemoteArticle(
                activity = activity,
                article = article,
                configuration = remoteArticleConfiguration,
                navigationSource = openEvent,
                updateFrontTab = false,
                userProfile = userProfile,
            ),
        )
    }
}
