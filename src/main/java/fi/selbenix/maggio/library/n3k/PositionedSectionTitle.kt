/*
 * Pairs a section title with the positioned layout item it occupies.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedSectionTitle(
    val title: TitleItem,
    val positionedItem: PositionedItem
)
