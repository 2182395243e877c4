/*
 * Refreshes the news feeds of selected tabs (by default the one with identifier "saved") whenever
 * the set of saved article IDs changes. Emissions are debounced by 500 ms, so a burst of changes
 * causes one refresh. The subscription is made in init and is owned by the supplied disposeBag.
 */
package fi.selbenix.maggio.library.news.savedarticles

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class SavedArticlesRelatedFeedsUpdater(
    private val userProfile: UserProfile,
    private val tabIds: List<String> = listOf("saved"),
    savedArticlesObserver: Observable<Set<String>>,
    private val disposeBag: CompositeDisposable,
) {
    /**
     * Read anew on every access rather than captured once, so a factory that becomes available
     * later is picked up, and a null one just skips the tab.
     */
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    init {
        // With debounce, saves at 0, 100 and 200 ms cause a single updateFeeds call at about 700
        // ms; only the last set is kept, and its contents are ignored.
        savedArticlesObserver
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribeBy(
                onNext = {
                    updateFeeds()
                },
            ).disposeIn(disposeBag)
    }

    private fun updateFeeds() {
        // A null tab list or no matching identifiers means no provider is updated; tabs without a
        // feed config are skipped one by one.
        userProfile.tabConfigurationsFilteredWithTabGroups
            ?.filter { tabIds.contains(it.identifier) }
            ?.forEach { tabConfiguration ->
                val newsFeedConfig = tabConfiguration.newsFeedConfig ?: return@forEach
                val newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(newsFeedConfig) ?: return@forEach
                newsFeedProvider.update()
            }
    }
}
