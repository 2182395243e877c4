package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

/**
 * Metadata of the edition and the page to open.
 */
data class EditionOpenInformation(
    val edition: Edition,
    val pageToOpen: Int? = null
)
