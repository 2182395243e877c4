/*
 * Wraps an Operation with a UUID, so the same operation can be tracked more than once as separate
 * entries.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

data class IdentifiableOperation(
    val operation: Operation,
    val id: UUID
) {
    // Operations are identified by their id alone
    override fun equals(other: Any?): Boolean = when (other) {
        is IdentifiableOperation -> other.id == id
        else -> false
    }
    /**
     * The hash uses only the id, to match equals; two entries with the same id but different
     * operations count as equal.
     */
    override fun hashCode(): Int = id.hashCode()
}
