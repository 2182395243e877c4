package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

/**
 * Metadata of the edition including the progress of downloading.
 */
data class EditionDownloadInformation(
    val edition: Edition,
    val progress: Float,
    val state: EditionDownloadState,
    val pageToOpen: Int? = null,
    val cancelCallback: () -> Unit
)
