package fi.selbenix.maggio.library.news

import android.content.SharedPreferences
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

/**
 * Class for observing news feed updates from all sources
 *
 * Returns feeds over [PublishSubject]'s [onNext] method if any of the feeds has been updated
 *
 * @param userProfile
 *   User profile management object
 *
 * @param sharedPreferences
 *   SharedPreferences forwarded to LocalNewsFeedIdListManager
 */
class NewsFeedsUpdatesObserver (
    private val userProfile: UserProfile,
    private val sharedPreferences: SharedPreferences
) {

    private val newsFeedProviders: MutableList<NewsFeedProviderImpl> = ArrayList()

    private val feedsPublisher = PublishSubject.create<List<NewsFeed>>()

    private val localNewsFeedIdListManager = LocalNewsFeedIdListManager(sharedPreferences)
    private val newsProviderListener: NewsFeedProviderImpl.NewsFeedUpdateListener = object : NewsFeedProviderImpl.NewsFeedUpdateListener {
        override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
            if (feed != null) {
                // Update the whole news feed list when we get new or updated feed.
                onFeedsUpdated()
            }
        }
    }

    private fun getNewsFeedProviderFactory(): NewsFeedProviderFactory? = Provider.async?.newsFeedProviderFactory

    private val disposeBag = CompositeDisposable()

    init {
        // Observe new IDs and update the feed listener when receiving an update.
        localNewsFeedIdListManager.updatedIdsObservable.subscribeBy(onNext = {
            updateFeedsListener()
        }).disposeIn(disposeBag)

        updateFeedsListener()
    }

    private fun onFeedsUpdated() {
        val feeds = newsFeedProviders.mapNotNull { it.feed }
        feedsPublisher.onNext(feeds)
    }

    private fun updateFeedsListener() {
        newsFeedProviders.forEach { it.removeListener(newsProviderListener) }
        newsFeedProviders.clear()

        val tabConfigurations = userProfile.getTabConfigurationsFilteredWithTabGroups()?.toMutableList()

        val localNewsFeedIdList = localNewsFeedIdListManager.ids.mapNotNull { id ->
            userProfile.tabConfigurations?.firstOrNull { config ->
                config.identifier == id
            }
        }

        tabConfigurations?.addAll(localNewsFeedIdList)

        tabConfigurations?.forEach { tabConfiguration ->
            tabConfiguration.newsFeedConfig?.let { newsFeedConfig ->
                getNewsFeedProviderFactory()?.getNewsFeedProvider(newsFeedConfig)?.let {
                    newsFeedProviders.add(it)
                }
            }
        }

        newsFeedProviders.forEach { it.addListener(newsProviderListener) }
    }

    /**
     * News feed update [Observable]
     */
    val feedsObservable: Observable<List<NewsFeed>>
        get() = feedsPublisher

    /**
     * Stops the observing.
     */
    fun stop() {
        disposeBag.dispose()
    }
}
