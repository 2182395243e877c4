/*
 * Reports editions held in the on-disk map, counting only those ready to be prepared for
 * presentation, and asserts that each call runs on the main thread.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Assertions
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import java.util.Date
import java.util.UUID

internal class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) : DownloadedEditionsProvider {

    override fun downloadedEditions(): List<DownloadedEdition> {
        Assertions.assertMainThread()

        return onDiskEditionsProvider.onDiskEditions.values
            .filter { it.isReadyToBePreparedForPresentation }
            .map { DownloadedEdition(it.edition, it.downloadDate ?: Date()) }
    }

    override fun isEditionDownloaded(id: UUID): Boolean {
        Assertions.assertMainThread()
        // An id missing from the map yields false, the same as an edition that is not yet ready.
        return onDiskEditionsProvider.onDiskEditions[id]
            ?.isReadyToBePreparedForPresentation ?: false
    }
}
