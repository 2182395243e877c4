/*
 * Gathers the feed providers of the filtered tab configurations plus the tabs whose ids the reader
 * chose for local news, starts an update on each, and calls completion once every provider has
 * reported, or at once when there is none.
 */
package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager

/**
 * Refreshes the feeds of all news tabs (those of the tab groups and the chosen local news feeds)
 * and tells when each of them has reported back.
 */
class NewsFeedsUpdater(
    private val userProfile: UserProfile,
    sharedPreferences: SharedPreferences,
) {
    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)

    fun updateNewsFeeds(completion: () -> Unit) {
        // Without the async provider no feed providers are found, so completion is called at once.
        val factory = Provider.async?.newsFeedProviderFactory
        val tabConfigurations = userProfile.getTabConfigurationsFilteredWithTabGroups().orEmpty().toMutableList()
        localNewsFeedIdListManager.ids.forEach { id ->
            userProfile.tabConfigurations?.firstOrNull { it.identifier == id }?.let { tabConfigurations.add(it) }
        }
        val providers = tabConfigurations
            .mapNotNull { tabConfiguration -> tabConfiguration.newsFeedConfig?.let { factory?.getNewsFeedProvider(it) } }
            .distinct()

        if (providers.isEmpty()) {
            completion()
            return
        }

        val waitingFor = providers.toMutableSet()
        providers.forEach { provider ->
            provider.addListener(object : NewsFeedProviderImpl.NewsFeedUpdateListener {
                override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                    // Each listener removes itself after its first report, so a later update of
                    // the same provider does not call completion again.
                    provider.removeListener(this)
                    waitingFor.remove(provider)
                    if (waitingFor.isEmpty()) {
                        completion()
                    }
                }
            })
            // The listener is added before the update; an update the provider skips, in the
            // background or while hidden, sends no report, so completion then waits for a later
            // download.
            provider.update()
        }
    }
}
