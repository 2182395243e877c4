/*
 * Holds the list of articles and sections shown in an article swiper, plus a map from each
 * article's source feed URL to a tab id. The class implements Parcelable by hand: writeToParcel
 * writes each collection as a count followed by its items, and the Creator reads them back in
 * exactly the same order, so the two must change together.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable

data class ArticleSwiperContent(
    val articles: List<NewsArticle>,
    val sections: List<TocViewEntry> = emptyList(),
    var contentFilePath: String? = null,
    private val feedUrlToTabIdMap: Map<String, String> = emptyMap()
): Parcelable {

    fun tabIdForArticle(article: NewsArticle): String? {
        // Returns null when the article's source feed URL has no entry in the map.
        return feedUrlToTabIdMap[article.sourceFeedUrl]
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArticleSwiperContent> = Creator()
    }

    class Creator : Parcelable.Creator<ArticleSwiperContent> {
        override fun createFromParcel(parcel: Parcel): ArticleSwiperContent {
            // The map is built with nullable types because readString can return null, then cast
            // to Map<String, String>.
            @Suppress("UNCHECKED_CAST")
            return ArticleSwiperContent(
                List(parcel.readInt()) { NewsArticle.CREATOR.createFromParcel(parcel) },
                List(parcel.readInt()) { TocViewEntry.CREATOR.createFromParcel(parcel) },
                parcel.readString(),
                mutableMapOf<String?, String?>()
                    .apply {
                        // Reads the entry count first, then a key and a value for each entry,
                        // mirroring the write loop.
                        repeat(parcel.readInt()) {
                            put(parcel.readString(), parcel.readString())
                        }
                    } as Map<String, String>
            )
        }

        override fun newArray(size: Int): Array<ArticleSwiperContent?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            // The order written here (articles, sections, path, map) is the exact order
            // createFromParcel reads back.
            writeInt(articles.size)
            articles.forEach { it.writeToParcel(this, flags) }
            writeInt(sections.size)
            sections.forEach { it.writeToParcel(this, flags) }
            writeString(contentFilePath)
            writeInt(feedUrlToTabIdMap.size)
            feedUrlToTabIdMap.entries.forEach { entry ->
                writeString(entry.key)
                writeString(entry.value)
            }
        }
    }
}
