/*
 * Holds one banner ad in a news feed, with fields named for Gson and its item type fixed to AD.
 */
package fi.selbenix.maggio.library.news.banner

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.util.RawJsonAdapter
import java.util.UUID

public class NewsBannerAd(

    @SerializedName("ad_provider")
    public val adProvider: String,

    @SerializedName("ad_data")
    @JsonAdapter(RawJsonAdapter::class)
    public val adData: String?,

    @SerializedName("id")
    public val id: UUID,

    ) : NewsItem {
        override val itemType: NewsItem.NewsItemType get() = NewsItem.NewsItemType.AD
    }
