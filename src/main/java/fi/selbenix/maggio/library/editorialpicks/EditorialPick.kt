/*
 * Holds one editorial pick read from JSON by Gson, with each snake_case JSON key mapped onto a
 * camelCase property.
 */
package fi.selbenix.maggio.library.editorialpicks

import com.google.gson.annotations.SerializedName

internal data class EditorialPick(
    @field:SerializedName("headline")
    val headline: String,
    @field:SerializedName("banner")
    val banner: String,
    @field:SerializedName("maggio_guid")
    val maggioGuid: String,
    @field:SerializedName("page_number")
    val pageNumber: Int,
    @field:SerializedName("image_url")
    val imageUrl: String,
)
