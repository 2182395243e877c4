/*
 * Holds one layout result: rows of positioned items, an optional sticky item, a background colour
 * and a set of state keys.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.ColorGroup

data class LayoutOutput(
    val accessedStateKeys: Set<String>,
    val backgroundColor: ColorGroup?,
    val positionedItems: List<List<ListPositionedItem>>,
    val stickyItem: ListPositionedItem?,
)
