/*
 * Serializable list entry identified only by id, which alone decides equality.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListAPIItem(val id: String)
