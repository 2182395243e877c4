/*
 * Each call builds a fresh update tracker over all providers and returns its single result of
 * loaded feed texts.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import io.reactivex.Single

class FeedsDataProvider(private val providers: List<NewsFeedProviderImpl>) {
    private var tracker: FeedsUpdateTracker? = null

    fun feedsData(): Single<List<String>> {
        tracker = FeedsUpdateTracker(providers)
        return tracker!!.update()
    }
}
