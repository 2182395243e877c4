/*
 * Describes an editorial-products block that Gson reads from JSON: a title, the title's colour
 * group and a list of product strings.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer

data class SpringboardEditorialProductsConfig(
    @SerializedName("title")
    val title: String,

    @SerializedName("title_color")
    @JsonAdapter(ColorGroupDeserializer::class)
    val titleColor: ColorGroup,

    @SerializedName("editorial_products")
    val products: List<String>,
)
