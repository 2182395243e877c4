/*
 * Stores edition cover images as individual files in a cache folder, each named by
 * cacheKeyForEdition. Reads can return the raw bytes, a bitmap decoded as RGB_565, or only the
 * pixel dimensions. Every read returns null when no folder is configured or the file does not
 * exist. purge trims the folder on fsExecutor back toward 100 MiB, deleting the oldest files first
 * and sparing the ones the keep policy protects.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsCoverCache(
    private val cacheFolder: File?,
    private val fsExecutor: Executor,
    private val keepInCachePolicy: KeepInCachePolicy
) {
    /**
     * The limit is 100 MiB (104,857,600 bytes), and purge compares it against the summed lengths
     * of all files in the folder.
     */
    private val maxSize = 100 * 1024 * 1024

    fun coverBytesForEdition(edition: Edition): ByteArray? {
        val file = File(cacheFolder ?: return null, cacheKeyForEdition(edition))
        return if (file.exists()) file.readBytes() else null
    }

    fun coverForEdition(edition: Edition): Bitmap? {
        val file = File(cacheFolder ?: return null, cacheKeyForEdition(edition))
        return if (file.exists()) {
            val bitmapOptions = BitmapFactory.Options().apply {
                // RGB_565 uses 2 bytes per pixel and has no alpha channel, so a decoded cover
                // takes half the memory of ARGB_8888.
                inPreferredConfig = Bitmap.Config.RGB_565
            }
            BitmapFactory.decodeFile(file.absolutePath, bitmapOptions)
        } else {
            null
        }
    }

    fun coverSizeForEdition(edition: Edition): IntSize? {
        val file = File(cacheFolder ?: return null, cacheKeyForEdition(edition))
        return if (file.exists()) {
            val bitmapOptions = BitmapFactory.Options().apply {
                // With inJustDecodeBounds set, only the image header is read and no pixels are
                // decoded. If decoding fails, the out dimensions stay below 1, which leads to
                // null.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeFile(file.absolutePath, bitmapOptions)
            if (bitmapOptions.outWidth >= 1 && bitmapOptions.outHeight >= 1) {
                IntSize(bitmapOptions.outWidth, bitmapOptions.outHeight)
            } else {
                null
            }
        } else {
            null
        }
    }

    fun purge() {
        val cacheFolder = cacheFolder ?: return
        // prepare runs on the calling thread before the task is queued, so the policy is ready by
        // the time keepInCache is queried on the executor.
        keepInCachePolicy.prepare()
        fsExecutor.execute {
            try {
                val cacheContents = cacheFolder.listFiles()?.toList() ?: return@execute
                cacheContents
                    .sortedBy { it.lastModified() }
                    .let { sortedFiles ->
                        val totalFileSize = sortedFiles.map { it.length() }.sum()
                        if (totalFileSize <= maxSize) {
                            return@execute
                        }
                        // Oldest files are deleted until the cache fits into maxSize again
                        var remainingSize = totalFileSize - maxSize

                        for (file in sortedFiles) {
                            if (remainingSize <= 0) {
                                break
                            }

                            // Valid names have the form uuid@suffix. Any other shape is deleted
                            // without reducing remainingSize.
                            val components = file.name.split("@")
                            if (components.size != 2) {
                                Log.error("invalid cache file name: ${file.name}")
                                file.delete()
                            } else {
                                try {
                                    val id = UUID.fromString(components.firstOrNull())
                                    // Protected files are skipped and not subtracted from
                                    // remainingSize, so the loop can finish with the folder still
                                    // over maxSize.
                                    if (!this.keepInCachePolicy.keepInCache(id)) {
                                        remainingSize -= file.length()
                                        file.delete()
                                    }
                                } catch (exception: Exception) {
                                    // A file whose prefix is not a parseable UUID is also deleted,
                                    // and it is likewise not counted toward the freed space.
                                    file.delete()
                                }
                            }
                        }
                    }
            } catch (exception: Exception) {
                Log.error(exception.localizedMessage)
            }
        }
    }

    fun saveCoverForEdition(edition: Edition, imageBytes: ByteArray) {
        // When no cache folder is configured, nothing is written.
        val file = cacheFolder ?: return
        val destinationFile = File(file, cacheKeyForEdition(edition))
        Helpers.saveBytesToDisk(destinationFile, imageBytes)
    }
}
