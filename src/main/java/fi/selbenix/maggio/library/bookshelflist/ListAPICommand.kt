/*
 * Commands for a list API, as a sealed hierarchy so a when over them can be exhaustive;
 * StartUpdate and ReadCache carry no data.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

sealed class ListAPICommand {

    object StartUpdate : ListAPICommand()

    data class Add(val itemId: String) : ListAPICommand()

    data class Delete(val itemId: String) : ListAPICommand()

    data class RemoveDelete(val itemId: String) : ListAPICommand()

    data class SaveAdded(val itemId: String) : ListAPICommand()

    data class RemoveOperation(val operationId: UUID) : ListAPICommand()

    /**
     * A repeated item collapses in this Set, since ListAPIItem equality compares only id.
     */
    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()

    data class Cache(val data: String) : ListAPICommand()

    object ReadCache : ListAPICommand()
}
