/*
 * Deletes sibling asset packs on the file-system executor, keeping the given pack's assets dir and
 * its manifest file. Any exception in the background task is caught and logged.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File

class OldAssetPackCleaner {

    private val fsExecutor = ExecutorPool.fsExecutor

    // Deletes everything next to the given pack's assets dir, keeping only that dir and its manifest file.
    fun cleanOtherAssetPacks(oldAssetPack: AssetPack?) {
        // A null pack or a pack without assetsDir returns without deleting anything.
        if (oldAssetPack == null) return
        val oldAssetPackDir = oldAssetPack.assetsDir ?: return

        fsExecutor.execute {
            try {
                val oldDir = File(oldAssetPackDir)
                val oldDirName = oldDir.name
                val assetPacksParent = oldDir.parentFile ?: return@execute
                // listFiles returns null when the parent cannot be listed, and then nothing is
                // deleted.
                assetPacksParent.listFiles()?.forEach {
                    val fileOrDirectoryName = it.name
                    if (it.isDirectory) {
                        if (fileOrDirectoryName == oldDirName) return@forEach
                        Helpers.deleteDirectory(it)
                    } else {
                        // For example, manifest file "abc" is kept when the kept dir is
                        // "abc-assets", matching AssetPackRequest's naming.
                        if (fileOrDirectoryName + "-assets" == oldDirName) return@forEach
                        it.delete()
                    }
                }
            } catch (e: Exception) {
                Log.error("Unable to clean old asset packs: $e")
            }
        }
    }
}
