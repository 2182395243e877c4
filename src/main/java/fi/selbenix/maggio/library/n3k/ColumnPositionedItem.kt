/*
 * Pairs a sized item with its grid placement (row, column, span, new-row flag and optional sticky)
 * and passes display and grouping flags through from that item.
 */
package fi.selbenix.maggio.library.n3k

data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    val columnSpan: Int,
    val row: Int,
    val sticky: Sticky?
) {
    val displayItem: DisplayItem
        get() = this.item.displayItem

    val isFirstInGroup: Boolean
        get() = this.item.isFirstInGroup

    val isInsideCarousel: Boolean
        get() = this.item.isInsideCarousel
}
