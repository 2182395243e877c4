/*
 * Pairs a list of editions with an editorial products section that may be null.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.editions.Edition

data class SpringboardContent(
    val editions: List<Edition>,
    val editorialProductsContent: EditorialProductsContent?,
)
