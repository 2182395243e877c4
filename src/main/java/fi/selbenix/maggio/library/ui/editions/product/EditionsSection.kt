/*
 * Groups editions under a title with a year and optional month.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

internal data class EditionsSection(
    val title: String,
    val editions: List<Edition>,
    val year: Int,
    val month: Int?
)
