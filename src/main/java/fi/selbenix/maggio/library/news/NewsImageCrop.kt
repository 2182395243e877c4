package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * How the list image of an article is cropped ("image_crop" in the feed).
 */
enum class NewsImageCrop {
    @SerializedName("circle")
    CIRCLE,
}
