package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * An entry of a batch given by the article sequence script (ASJS): an article, and optionally
 * the ad slot shown after it.
 */
data class NewsArticleSequenceMember(
    @SerializedName("publisher_id")
    val publisherId: String?,
    @SerializedName("content_hash")
    val contentHash: String?,
    @SerializedName("top_section_name")
    val topSectionName: String?,
    @SerializedName("ad_slot_name")
    val adSlotName: String?,
)
