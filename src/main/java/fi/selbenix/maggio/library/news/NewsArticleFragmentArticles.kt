/*
 * Describes the ordered entries of a news article swiper, which are articles and slot ads,
 * together with the events that report changes to them. The extension functions below work on that
 * list: they sort entries into articles or ads, find an article's position by a condition, and
 * load the full feed article for an entry through the networking provider.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.Provider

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

/**
 * The `!!` throws when the provider holds no networking instance, so this never returns null.
 */
internal suspend fun NewsArticleFragmentArticles.SwiperEntry.Article.articleFeedArticle(): NewsArticleFeedArticle {
    val newsNetworking = Provider.asyncOptionalSingle(AsyncProvider::newsNetworking).valueOrThrow().value!!
    return newsNetworking.articleFeedArticle(article.publisherId, article.contentHash)
        .map { it.article }
        .valueOrThrow()
}

/**
 * The returned number counts only Article entries, not every swiper position. Example: for [A, B,
 * C], matching C gives 2; for [A, ad, C], matching C gives null.
 */
internal fun NewsArticleFragmentArticles.articleIndex(condition: (NewsArticleIdentification) -> Boolean): Int? {
    var articleIndex = 0
    for (entry in entries()) {
        when (entry) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> {
                if (condition(entry.article)) {
                    return articleIndex
                }
                // Only article entries advance the counter.
                articleIndex++
            }
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> {
                // The search stops at the first slot ad.
                break
            }
        }
    }
    return null
}

/**
 * A slot ad gives null without any network call.
 */
internal suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle(): NewsArticleFeedArticle? =
    getArticle()?.articleFeedArticle()

internal fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification): Int? =
    articleIndex { it == articleId }

/**
 * Compares only publisherId and contentHash, while the overload above uses full equality.
 */
internal fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle): Int? =
    articleIndex {
        it.publisherId == article.publisherId &&
                it.contentHash == article.contentHash
    }

internal fun NewsArticleFragmentArticles.SwiperEntry.getArticle(
): NewsArticleFragmentArticles.SwiperEntry.Article? {
    return when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> this
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
    }
}

internal fun NewsArticleFragmentArticles.SwiperEntry.getSlotAd(): String? {
    return when (this) {
        is NewsArticleFragmentArticles.SwiperEntry.Article -> null
        is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> slotName
    }
}

/**
 * True exactly for SlotAd entries, because their slotName is a non-null String.
 */
internal val NewsArticleFragmentArticles.SwiperEntry.isSlotAd: Boolean
    get() = getSlotAd() != null
