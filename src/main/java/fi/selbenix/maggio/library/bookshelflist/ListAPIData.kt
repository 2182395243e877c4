/*
 * Serializable map from list id to that list's items.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIData(
    val data: Map<String, List<ListAPIItem>>,
) {
    fun mapToItem(listId: String): List<ListAPIItem> {
        // An unknown list id yields an empty list, never null.
        return data[listId] ?: emptyList()
    }
}
