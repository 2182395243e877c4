/*
 * Holds springboard layout settings that Gson reads from snake_case JSON keys, and can be
 * Java-serialized. The raw issue title string is kept private and is exposed only as an enum.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import java.io.Serializable

data class SpringboardConfig(
    @SerializedName("product_tags") val productTags: List<String>,
    @SerializedName("issue_title") private val _issueTitle: String?,
    @SerializedName("columns_large_portrait") val columnsLargePortrait: Int?,
    @SerializedName("columns_large_landscape") val columnsLargeLandscape: Int?,
    @SerializedName("columns_compact_portrait") val columnsCompactPortrait: Int?,
    @SerializedName("grouping") private val _grouping: String?,
    @SerializedName("editorial_products_config") val editorialProductsConfig: SpringboardEditorialProductsConfig?
) : Serializable {
    enum class IssueTitle {
        PRODUCT, TITLE, NONE
    }

    /**
     * Matching is exact and case-sensitive: "product" and "title" map to their own values, while
     * null, "Product" or any other string gives NONE.
     */
    val issueTitle: IssueTitle
        get() = when (_issueTitle) {
            "product" -> IssueTitle.PRODUCT
            "title" -> IssueTitle.TITLE
            else -> IssueTitle.NONE
        }
}
