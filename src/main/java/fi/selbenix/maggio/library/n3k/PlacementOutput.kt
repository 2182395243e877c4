/*
 * Holds placed items grouped into rows, plus one optional sticky item.
 */
package fi.selbenix.maggio.library.n3k

data class PlacementOutput(
    val rows: List<List<ListPositionedItem>>,
    val stickyItem: ListPositionedItem?
)
