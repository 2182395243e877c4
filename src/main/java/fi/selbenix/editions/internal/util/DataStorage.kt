/*
 * Resolves the catalog database, cover cache, issue download folders and issues index, all under
 * one base directory chosen by storageDir. Every public helper returns null when that base cannot
 * be resolved, for example EXTERNAL when sdCardFilesDir gives nothing, so callers must handle
 * null.
 */
package fi.selbenix.editions.internal.util

import android.content.Context

import fi.selbenix.common.StorageOption

import java.io.File

object DataStorage {

  @JvmStatic
  fun catalogDatabaseDir(context: Context, storageLocation: fi.selbenix.common.StorageOption): File? {
    val dir = storageDir(context, storageLocation)
    return if (dir != null) {
      File(dir, "CatalogDB")
    } else {
      null
    }
  }

  @JvmStatic
  fun editionsCoverCacheDir(context: Context, storageOption: StorageOption): File? {
    val dir = storageDir(context, storageOption)
    return if (dir != null) {
      File(dir, "EditionsCoverCache")
    } else {
      null
    }
  }

  @JvmStatic
  fun issueDownloadDir(
    context: Context,
    storageOption: StorageOption,
    issueId: String
  ): File? {
    // Nests under issuesCacheDir, so issue "abc" maps to base/issues/abc.
    return issuesCacheDir(context, storageOption)?.let { File(it, issueId) }
  }

  @JvmStatic
  fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
    return storageDir(context, storageOption)?.let { File(it, "issues") }
  }

  @JvmStatic
  fun issuesJsonFile(context: Context, storageLocation: fi.selbenix.common.StorageOption): File? {
    return storageDir(context, storageLocation)?.let { File(it, "issues.json") }
  }

  private fun storageDir(context: Context, option: fi.selbenix.common.StorageOption): File? {
    // Options other than INTERNAL and EXTERNAL resolve to null.
    return when (option) {
      fi.selbenix.common.StorageOption.INTERNAL -> {
        context.filesDir
      }
      fi.selbenix.common.StorageOption.EXTERNAL -> {
        val externalDir = fi.selbenix.common.StorageOption.sdCardFilesDir(context)
        if (externalDir != null) {
          // External storage gets a subfolder named after the package, while INTERNAL uses
          // filesDir directly.
          File(externalDir, context.packageName)
        } else {
          null
        }
      }
      else -> null
    }
  }
}
