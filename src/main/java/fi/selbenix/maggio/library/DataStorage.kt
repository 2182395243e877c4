/*
 * Resolves base storage folders, either internal app files or a package-named folder on the SD
 * card, and builds paths under them for news data and a news cache database. Every function that
 * needs a base folder returns null when the chosen option yields none, so callers must handle a
 * missing location.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File

object DataStorage {

    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption)
        // Only builds the path; unlike newsCacheFile, it never creates the directory on disk.
        return dir?.let { File(it, "maggionews2") }
    }

    fun storageDir(context: Context, storageLocation: StorageOption): File? {
        return when (storageLocation) {
            StorageOption.INTERNAL -> context.filesDir
            // On external storage, files go into a subfolder named after the package, e.g. <sdcard
            // files dir>/<packageName>.
            StorageOption.EXTERNAL -> {
                val sdCard = StorageOption.sdCardFilesDir(context)
                sdCard?.let { File(it, context.packageName) }
            }
            else -> null
        }
    }

    @JvmStatic
    fun newsCacheFile(context: Context, storageOption: StorageOption): File? {
        val dataStorageDir = storageDir(context, storageOption)
        if (dataStorageDir == null) {
            RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
            return null
        }
        val newsCacheDir = File(
            dataStorageDir,
            "NewsCache"
        )
        // mkdirs also creates missing parents; on failure, breadcrumbs record the path and free
        // space before returning null.
        if (!newsCacheDir.exists()) {
            val success = newsCacheDir.mkdirs()
            if (!success) {
                Log.error { "Could not create news cache directory" }
                RichieErrorReporting.addBreadcrumb(
                    "Could not create news cache directory (path: ${newsCacheDir.absolutePath}"
                )
                RichieErrorReporting.addBreadcrumb("Free space in storage dir: ${dataStorageDir.freeSpace} bytes")
                return null
            }
        }
        return File(
            newsCacheDir,
            "newscache.db"
        )
    }

    fun isUsingSdCardStorageButIsNotAvailable(
        storageLocation: StorageOption,
        context: Context
    ): Boolean {
        val isUsingSdCard: Boolean = storageLocation == StorageOption.EXTERNAL
        // True only when EXTERNAL is chosen and the SD card dir resolves to null; INTERNAL always
        // gives false.
        val sdCardIsNotAvailable: Boolean = StorageOption.sdCardFilesDir(context) == null
        return isUsingSdCard && sdCardIsNotAvailable
    }
}
