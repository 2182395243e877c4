/*
 * Builds a search URL from the typed text, asks the factory for a temporary feed provider, listens
 * to it and republishes each feed update through contentAvailable. Only one provider is tracked at
 * a time, and refresh does nothing until an update has succeeded.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SearchNewsInteractor(urlTemplate: String, private val id: String?) : NewsFeedProviderImpl.NewsFeedUpdateListener {
    data class SearchResult(val feed: NewsFeed?)

    private val urlProvider = SearchFeedURLProvider(urlTemplate)

    private val skipLayoutSubject: PublishSubject<SearchResult> = PublishSubject.create()
    val contentAvailable: Observable<SearchResult>
        get() = skipLayoutSubject

    private var currentSearchResultFeedProvider: NewsFeedProviderImpl? = null

    private val feedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    fun update(text: String) {
        // A null URL returns early, so the previous search stays current.
        val url = urlProvider.getUrl(queryContent = (text)) ?: return
        val feedProvider = feedProviderFactory?.getTemporalFeedProvider(url = (url), overrideName = (id)) ?: return
        // The old provider is detached before the new one is attached, so its later updates stop
        // reaching subscribers.
        currentSearchResultFeedProvider?.removeListener(listener = (this))
        feedProvider.addListener(listener = (this))
        feedProvider.update()
        currentSearchResultFeedProvider = feedProvider
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // A PublishSubject gives subscribers only results emitted after they subscribe; a null
        // feed is still forwarded, wrapped in SearchResult.
        skipLayoutSubject.onNext(SearchResult(feed = (feed)))
    }
}
