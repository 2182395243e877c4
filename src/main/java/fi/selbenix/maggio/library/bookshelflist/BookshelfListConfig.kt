/*
 * Holds the list service base URL and a map of named list ids, read from JSON through the Gson
 * field names.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class BookshelfListConfig(
    @SerializedName("base_url")
    val baseUrl: String,
    @SerializedName("list_ids")
    val listIds: Map<String, String>,
)
