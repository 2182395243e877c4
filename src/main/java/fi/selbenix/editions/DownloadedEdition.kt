/*
 * Pairs an edition with the date it was downloaded.
 */
package fi.selbenix.editions

import java.util.Date

data class DownloadedEdition(
    val edition: Edition,
    val downloadedDate: Date
)
