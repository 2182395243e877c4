/*
 * Feeds an article swiper with entries that start from one article and grow batch by batch from a
 * sequence source. A three-state machine holds the current entry list. Showing an entry near the
 * end moves it to waiting and launches a coroutine, which fetches the next batch, appends articles
 * and optional slot ads, and returns to having entries. Listeners get a range or index event
 * before each state swap and StateUpdated after it.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.Event
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class NewsArticleFragmentArticlesSwiper2(
    val sequenceSource: NewsArticleSequenceSource,
    initialArticle: NewsArticleIdentification,
    val scope: CoroutineScope,
) : NewsArticleFragmentArticles {

    /**
     * The first entry has an empty top section name because no batch data exists for it yet.
     */
    private var state: State = State.Initial(
        entries = listOf(SwiperEntry.Article(initialArticle, topSectionName = "")),
        latestVisibleArticle = null,
    )

    var sendEvent: (Event) -> Unit = {}
    override val sections: List<TocViewEntry> = emptyList()

    sealed class State {
        data class Initial(
            val entries: List<SwiperEntry>,
            val latestVisibleArticle: NewsArticleIdentification?,
        ) : State()

        data class WaitingForMoreEntries(
            val entries: List<SwiperEntry>,
            val latestVisibleArticle: NewsArticleIdentification?,
        ) : State()

        data class HasEntries(
            val entries: List<SwiperEntry>,
            val latestVisibleArticle: NewsArticleIdentification?,
        ) : State()
    }

    override fun entries(): List<SwiperEntry> {
        return when (val state = state) {
            is State.Initial -> state.entries
            is State.HasEntries -> state.entries
            is State.WaitingForMoreEntries -> state.entries
        }
    }

    private fun readNextBatch() {
        // Only one fetch runs at a time: while waiting, the function returns before launching
        // another.
        state = when (val state = state) {
            is State.Initial -> State.WaitingForMoreEntries(state.entries, state.latestVisibleArticle)
            is State.HasEntries -> State.WaitingForMoreEntries(state.entries, state.latestVisibleArticle)
            is State.WaitingForMoreEntries -> return
        }
        scope.launch {
            val nextArticleSequence = sequenceSource.nextBatch()

            // State is read again after the suspension because removeEntry may have replaced it.
            // removeEntry keeps the waiting state, so only that state is expected here.
            val waitingForMoreEntries = state
            if (waitingForMoreEntries is State.HasEntries || waitingForMoreEntries is State.Initial) {
                Log.error("Unexpected state $waitingForMoreEntries")
                return@launch
            }
            waitingForMoreEntries as State.WaitingForMoreEntries

            val newEntries = nextArticleSequence.flatMap {
                // Members without a publisherId can't be shown, so they are skipped.
                val publisherId = it.publisherId
                if (publisherId == null) {
                    Log.warn("Got a null publisherId from ASJS, skipping")
                    return@flatMap emptyList<SwiperEntry>()
                }
                // Each sequence member yields its article, then a slot ad if it names one, so one
                // member adds one or two entries.
                listOfNotNull(
                    SwiperEntry.Article(
                        NewsArticleIdentification(
                            publisherId = publisherId,
                            contentHash = it.contentHash,
                        ),
                        topSectionName = it.topSectionName.orEmpty(),
                    ),
                    it.adSlotName?.let { SwiperEntry.SlotAd(it) }
                )
            }

            val previousEntriesCount = waitingForMoreEntries.entries.count()

            val updatedEntries = waitingForMoreEntries.entries + newEntries
            val updatedCount = updatedEntries.count()
            // The range covers the appended indices: with 3 old entries and 4 new ones it is 3..6.
            // If nothing was added it is 3..2, which is empty.
            val entriesAdded = Event.EntriesAdded(previousEntriesCount..updatedCount - 1)

            sendEvent(entriesAdded)
            state = State.HasEntries(updatedEntries, waitingForMoreEntries.latestVisibleArticle)
            sendEvent(Event.StateUpdated)
        }
    }

    override fun tabIdForArticle(article: NewsArticle): String? {
        return null  // not supported
    }

    override fun didShowEntryAt(index: Int) {
        // Triggers the prefetch: with 5 entries, showing index 3 or 4 requests the next batch.
        if (index >= entries().count() - 2) {
            readNextBatch()
        }
    }

    override fun removeEntry(index: Int) {
        scope.launch {
            // The copy and removal run inside the coroutine, so the index applies to the list as
            // it is at that moment. An out-of-range index makes removeAt throw.
            val entries = entries().toMutableList()
            entries.removeAt(index)

            sendEvent(Event.EntryRemoved(index))
            state = when (val oldState = state) {
                is State.HasEntries ->
                    State.HasEntries(entries, oldState.latestVisibleArticle)
                is State.Initial ->
                    State.Initial(entries, oldState.latestVisibleArticle)
                is State.WaitingForMoreEntries ->
                    State.WaitingForMoreEntries(entries, oldState.latestVisibleArticle)
            }
            sendEvent(Event.StateUpdated)
        }
    }

}
