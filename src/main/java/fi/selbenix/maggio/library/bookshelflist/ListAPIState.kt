package fi.selbenix.maggio.library.bookshelflist

data class ListAPIState(
    var items: MutableSet<ListAPIItem> = mutableSetOf(),
    val operations: MutableList<IdentifiableOperation> = mutableListOf(),
) {
    fun getComputedItems(): Set<ListAPIItem> {
        // Start with the known items
        val items = items.toMutableSet()

        // Process pending operations that might change the state
        operations.forEach {
            when (val op = it.operation) {
                is Operation.Add -> items.add(ListAPIItem(op.item))
                is Operation.Delete -> items.remove(ListAPIItem(op.item))
                is Operation.GetAll -> Unit
            }
        }

        return items
    }
}
