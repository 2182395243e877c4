/*
 * Measures the disk space used by downloaded editions under the issues cache directory for the
 * configured storage location. Each query walks the files on the background executor and hands the
 * byte count to the callback through the main-thread executor, so results always arrive
 * asynchronously. A missing cache directory, or an edition with no matching folder, yields 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocation: StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : EditionsDiskUsageProvider {

    /**
     * Returns the absolute paths of parent's direct subdirectories and skips plain files. A null
     * or nonexistent parent, or a listing that returns null, gives an empty list.
     */
    private fun onDiskEditionPaths(parent: File?): List<String> {
        if (parent == null) return emptyList()
        if (!parent.exists()) return emptyList()
        return parent.listFiles()?.filter { it.isDirectory }?.map { it.absolutePath }.orEmpty()
    }

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (diskUsageInBytes: Long) -> Unit) {
        backgroundExecutor.execute {
            val rootDirectory = DataStorage.issuesCacheDir(context, storageLocation)
            if (rootDirectory == null) {
                mainThreadExecutor.execute { callback(0L) }
                return@execute
            }
            // Matching is by substring: the first subdirectory whose absolute path contains the
            // UUID string wins. When several folders match, the order of listFiles decides which
            // one is measured.
            val editionPath = onDiskEditionPaths(rootDirectory)
                .firstOrNull { it.contains(editionId.toString()) }

            if (editionPath != null) {
                val downloadedEditionSize = Helpers.getFolderSize(File(editionPath))
                mainThreadExecutor.execute { callback(downloadedEditionSize) }
            } else {
                // In case edition can't be found return 0
                mainThreadExecutor.execute { callback(0L) }
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (totalDiskUsageInBytes: Long) -> Unit) {
        backgroundExecutor.execute {
            val rootDirectory = DataStorage.issuesCacheDir(context, storageLocation)
            if (rootDirectory == null) {
                mainThreadExecutor.execute { callback(0L) }
                return@execute
            }
            val downloadedEditionsSize = Helpers.getFolderSize(rootDirectory)

            mainThreadExecutor.execute { callback(downloadedEditionsSize) }
        }
    }
}
