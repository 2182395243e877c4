/*
 * Holds one tab group's settings as Gson maps them from snake_case JSON keys. The type property
 * works out the group's kind from which optional fields are set, and hasTabId checks the tab id
 * list.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName

/**
 * Tab group configuration, which determines functionality and look of a tab group
 */
data class TabGroupConfig(
    @SerializedName("name") val name: String,
    @SerializedName("icon") val icon: String,
    @SerializedName("tabs") val tabs: ArrayList<String>? = null,
    @SerializedName("search_base_url") val searchBaseUrl: String? = null,
    @SerializedName("feed_selection_no_feeds_html_asset") val feedSelectionNoFeedsHTMLAsset: String? = null,
    @SerializedName("feed_selection_editor_html_asset") val feedSelectionEditorHTMLAsset: String? = null,
    @SerializedName("feed_merge_function_asset") val feedMergeFunctionAsset: String? = null,
    @SerializedName("feed_merge_function_feed_identifier") val feedMergeFunctionFeedIdentifier: String? = null,
    @SerializedName("search_feed_identifier") val searchFeedId: String? = null,
    @SerializedName("type") private val _type: String? = null,
    @SerializedName("books_tabs") val booksTabs: List<String>? = null) {

    enum class Type {
        GROUP,
        EDITABLE_FEED,
        SEARCH,
        BOOKS
    }

    /**
     * A null tabs list yields false rather than throwing.
     */
    fun hasTabId(tabId: String): Boolean = this.tabs?.contains(element = tabId) ?: false

    val type: Type
        get() = when {
            feedSelectionEditorHTMLAsset != null -> Type.EDITABLE_FEED
            searchBaseUrl != null -> Type.SEARCH
            _type == "books" -> Type.BOOKS
            else -> Type.GROUP
        }
}
