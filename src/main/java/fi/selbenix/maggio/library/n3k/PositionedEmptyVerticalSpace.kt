/*
 * Builds a blank, transparent positioned item that only takes up a given frame. It has a
 * clear-coloured styling display item with no children, so nothing visible is drawn.
 */
package fi.selbenix.maggio.library.n3k

class PositionedEmptyVerticalSpace internal constructor(frame: LayoutRect, layoutNodeId: String) {
    /**
     * The styling uses a linear vertical child layout, zero insets and the given layoutNodeId.
     * Because it is a Styling item, isSqueezable reports false for it.
     */
    val positionedItem = PositionedItem(
        frame = frame,
        parentInArticle = LayoutRect.zero,
        displayItem = DisplayItem.Styling(
            null,
            DisplayColorVariants.clear,
            emptyList(),
            null,
            null,
            DisplayItem.Styling.ChildLayout.LinearVertical,
            0.0,
            emptyList(),
            0,
            null,
            null,
            layoutNodeId,
            null,
            null,
            null,
            EdgeInsets.zero,
            null,
            false,
            null,
            null,
            emptyMap(),
            emptyList(),
            null,
            emptyList(),
            null,
            null,
            null
        ),
        children = emptyList()
    )
}
