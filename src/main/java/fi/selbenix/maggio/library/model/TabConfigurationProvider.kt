/*
 * Builds the ordered list of tab configurations to show and pushes it to a weakly held listener
 * whenever it changes. Each rebuild takes the profile's group-filtered tabs, keeps and orders
 * those named in the tab list, and creates built-in tabs that have no configuration. It then
 * subscribes once per news feed URL and drops news tabs whose loaded feed has nothing to show.
 * Feed updates flip a per-URL readiness flag and rerun the rebuild only when that flag changes.
 */
package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import java.lang.ref.WeakReference

class TabConfigurationProvider(
    private val userProfile: UserProfile,
    private val updateListener: WeakReference<UpdateListener>,
    private val tabs: List<String>?
) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    /**
     * Keyed by feed URL, seeded true on first sight. A key's presence stops the URL from being
     * subscribed again, and its value is the last readiness seen by onNewsFeedUpdated.
     */
    private val currentNewsContentStatus = HashMap<String, Boolean>()
    /**
     * Null until the first rebuild, so the first rebuild always notifies, because a non-null array
     * never content-equals null.
     */
    var currentTabConfigurations: Array<TabConfiguration>? = null

    interface UpdateListener {
        fun onTabConfigurationUpdated(configurations: Array<TabConfiguration>)
    }

    init {
        // The first rebuild runs during construction, so the listener may be called before the
        // constructor returns.
        updateFromUserProfile()
    }

    // Orders the configurations by the tab list and creates the built-in tabs that have no configuration.
    private fun addSpecialTabs(configurations: Array<TabConfiguration>?): Array<TabConfiguration>? {
        if (configurations == null) {
            return null
        }
        // If two configurations share an identifier, the later one replaces the earlier.
        val configurationsById: MutableMap<String, TabConfiguration> = LinkedHashMap()
        for (configuration in configurations) {
            configurationsById[configuration.identifier] = configuration
        }
        // The result follows the order of tabs, not the profile, and is null when tabs is null.
        // For example, tabs ["news", "_settings_", "x"] with only "news" configured gives news
        // plus a new settings tab, and "x" is dropped.
        return tabs?.mapNotNull { identifier ->
            configurationsById[identifier] ?: when (identifier) {
                "_settings_" -> TabConfiguration().apply {
                    this.identifier = "_settings_"
                    this.title = null
                }

                "_downloads_" -> TabConfiguration().apply {
                    this.identifier = "_downloads_"
                    this.title = null
                }

                "_bookmarks_" -> TabConfiguration().apply {
                    this.identifier = "_bookmarks_"
                    this.title = null
                }

                else -> null
            }
        }?.toTypedArray()
    }

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private fun listenToChangesInNewsContent(configurations: Array<TabConfiguration>?) {
        if (configurations == null) return
        for (configuration in configurations) {
            if (configuration.isNewsTab && !currentNewsContentStatus.containsKey(configuration.newsFeedConfig.url)) {
                currentNewsContentStatus[configuration.newsFeedConfig.url] = true
                val newsFeedProviderFactory = newsFeedProviderFactory ?: continue
                val feedProvider = newsFeedProviderFactory.getNewsFeedProvider(
                    configuration.newsFeedConfig
                )
                feedProvider?.addListener(this)
            }
        }
    }

    private fun updateFromUserProfile() {
        var configurationsFromUserProfile = userProfile.tabConfigurationsFilteredWithTabGroups
        // With a non-null tab list, configurations whose identifier is not listed are removed
        // before ordering.
        tabs?.let { tabIdentifiers ->
            configurationsFromUserProfile = userProfile.tabConfigurationsFilteredWithTabGroups?.filter { configuration ->
                configuration.identifier in tabIdentifiers
            }?.toTypedArray()
        }
        val configurations = addSpecialTabs(configurationsFromUserProfile)
        listenToChangesInNewsContent(configurations)
        val filteredConfigurations: MutableList<TabConfiguration> = ArrayList()
        if (configurations != null) {
            // A news tab is also dropped when no factory or no provider is available for its feed.
            listOf(*configurations).forEach { configuration ->
                if (configuration.isNewsTab) {
                    val newsFeedProviderFactory = newsFeedProviderFactory
                    if (newsFeedProviderFactory != null) {
                        val provider = newsFeedProviderFactory.getNewsFeedProvider(
                            configuration.newsFeedConfig
                        )
                        if (provider != null) {
                            // News tabs stay while the feed is loading or once it has something to show.
                            val feed = provider.feed
                            val isFeedNull = feed == null
                            // For example, a loaded feed with 0 visible items and a null asset
                            // hides the tab, while a null feed keeps it.
                            val hasContent = (feed?.visibleItems?.size ?: 0) > 0
                            val hasExternalContent = feed?.asset != null
                            if (isFeedNull || hasContent || hasExternalContent) {
                                filteredConfigurations.add(configuration)
                            }
                        }
                    }
                } else {
                    filteredConfigurations.add(configuration)
                }
            }
        }
        val finalConfigurations = filteredConfigurations.toTypedArray()
        // Compares the arrays element by element with equals, so a rebuild that produces the same
        // tabs sends no notification. The call is skipped once the listener has been
        // garbage-collected.
        if (!finalConfigurations.contentEquals(currentTabConfigurations)) {
            currentTabConfigurations = finalConfigurations
            updateListener.get()?.onTabConfigurationUpdated(finalConfigurations)
        }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        val wasReadyAlready = currentNewsContentStatus[url]
        // For example, on the first update for a URL with no articles, the stored true differs
        // from false, so the flag becomes false and a rebuild runs. A second empty update then
        // changes nothing. An unknown URL gives null, which also differs and triggers a rebuild.
        val isReady = feed?.articles?.isNotEmpty() ?: false
        if (wasReadyAlready != isReady) {
            currentNewsContentStatus[url] = isReady
            updateFromUserProfile()
        }
    }
}
