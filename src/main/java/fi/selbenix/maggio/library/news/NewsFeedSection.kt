package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup

/**
 * The "section" object of a news feed: the section's name and background color.
 */
data class NewsFeedSection(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("background_color")
    val backgroundColor: ColorGroup? = null,
)
