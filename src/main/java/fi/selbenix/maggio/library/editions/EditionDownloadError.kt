package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

/**
 * Metadata of the edition whose download failed and the error that occurred.
 */
data class EditionDownloadError(val edition: Edition, val error: Throwable?)
