/*
 * Pairs one latest edition with a list of titled edition sections.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition

internal data class EditionsProductModel(
    val latestEdition: Edition,
    val sections: List<EditionsSection>
)
