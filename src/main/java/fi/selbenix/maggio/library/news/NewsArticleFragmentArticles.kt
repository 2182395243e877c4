package fi.selbenix.maggio.library.news

interface NewsArticleFragmentArticles {
    sealed class Event {
        data class EntriesAdded(
            val indexes: IntRange
        ) : Event()

        data class EntryRemoved(
            val index: Int
        ) : Event()

        object StateUpdated : Event()
    }

    sealed class SwiperEntry {
        data class Article(
            val article: NewsArticleIdentification,
            val topSectionName: String
        ) : SwiperEntry()

        data class SlotAd(
            val slotName: String
        ) : SwiperEntry()
    }

    val sections: List<TocViewEntry>

    fun didShowEntryAt(position: Int)

    fun entries(): List<SwiperEntry>

    fun removeEntry(position: Int)

    fun tabIdForArticle(article: NewsArticle): String?
}
