/*
 * Bundles the three edition lists that fill the latest editions sections.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.editions.Edition

internal data class LatestEditionsContent(
    val main: List<Edition>,
    val secondaryDateOnly: List<Edition>,
    val secondary: List<Edition>
)
