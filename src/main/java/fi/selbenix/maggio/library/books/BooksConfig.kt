/*
 * Describes the books library's configuration as Gson reads it from JSON. Each property takes its
 * JSON key from @SerializedName, and colour properties go through the ColorIntDeserializer or
 * ColorGroupDeserializer named in their @JsonAdapter. The outer class nests Fonts and DetailView,
 * which are filled from the "font_accessor" and "details" objects. Every property except
 * appIdentifier is nullable, so a key absent from the JSON leaves it null.
 */
package fi.selbenix.maggio.library.books

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.maggio.library.io.ColorIntDeserializer

/**
 * tintColor and separatorColor decode to a single Int, while the six ColorGroup properties use a
 * different deserializer. Moving an annotation between the two groups would mismatch the declared
 * type.
 */
data class BooksConfig(@SerializedName("app_identifier") val appIdentifier: String,
                       @JsonAdapter(ColorIntDeserializer::class)
                       @SerializedName("tint_color") val tintColor: Int?,
                       @JsonAdapter(ColorIntDeserializer::class)
                       @SerializedName("separator_color") val separatorColor: Int?,
                       @JsonAdapter(ColorGroupDeserializer::class)
                       @SerializedName("background_color") val backgroundColor: ColorGroup?,
                       @JsonAdapter(ColorGroupDeserializer::class)
                       @SerializedName("foreground_color") val foregroundColor: ColorGroup?,
                       @JsonAdapter(ColorGroupDeserializer::class)
                       @SerializedName("secondary_foreground_color") val secondaryForegroundColor: ColorGroup?,
                       @JsonAdapter(ColorGroupDeserializer::class)
                       @SerializedName("light_gray_color") val lightGrayColor: ColorGroup?,
                       @JsonAdapter(ColorGroupDeserializer::class)
                       @SerializedName("dark_gray_color") val darkGrayColor: ColorGroup?,
                       @SerializedName("font_accessor") val fonts: Fonts?,
                       @SerializedName("details") val detailView: DetailView?
) {

    /**
     * Unlike the outer class's snake_case keys, these keys are camelCase and must match the JSON
     * exactly. Every value stays a raw String.
     */
    data class Fonts(@SerializedName("lightTitle") val lightTitle: String?,
                     @SerializedName("title") val title: String?,
                     @SerializedName("mediumTitle") val mediumTitle: String?,
                     @SerializedName("semiboldTitle") val semiboldTitle: String?,
                     @SerializedName("boldTitle") val boldTitle: String?,
                     @SerializedName("lightBody") val lightBody: String?,
                     @SerializedName("body") val body: String?,
                     @SerializedName("boldBody") val boldBody: String?,
                     @SerializedName("italicBody") val italicBody: String?,
                     @SerializedName("secondary") val secondary: String?,
                     @SerializedName("secondaryBold") val secondaryBold: String?
    )

    /**
     * Cover width and height are plain Ints, and no unit or range is checked here.
     */
    data class DetailView(@SerializedName("show_blurred_background") val showBlurredBackground: Boolean?,
                          @SerializedName("default_cover_width") val defaultCoverWidth: Int?,
                          @SerializedName("default_cover_height") val defaultCoverHeight: Int?)
}
