/*
 * Resolves named assets (fonts, raw bytes, files and images) under one directory and returns null
 * when the file is absent. Image lookup derives a scale suffix from the display DPI scale and
 * falls back through other scale variants and an unscaled name. getDrawable checks that the chosen
 * file exists and pins each bitmap's target density.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics

import fi.selbenix.common.Helpers

import java.io.File

import kotlin.math.ceil

import org.apache.commons.io.FilenameUtils

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float,
) {

  val assetsDirFile = File(assetsDir)

  fun fontFile(fontName: String): File? {
    // The .ttf candidate is checked before .otf, so if both exist the .ttf file is returned.
    return listOf(".ttf", ".otf").firstNotNullOfOrNull { fontExtension ->
      val file = File(assetsDir, fontName + fontExtension)
      if (file.exists()) {
        file
      } else {
        null
      }
    }
  }

  fun getDataFile(fileName: String): ByteArray? {
    val file = File(assetsDir, fileName)
    return if (file.exists()) {
      file.readBytes()
    } else {
      null
    }
  }

  fun getDrawable(fileName: String): Drawable? {
    val file = loadImageFile(fileName)
    return if (file.exists()) {
      // createFromPath returns null for a file it cannot decode, and so does this method.
      Drawable.createFromPath(file.path)?.also {
        if (it is BitmapDrawable) {
          // Avoid auto-scaling
          it.setTargetDensity(drawableTargetDensity)
        }
      }
    } else {
      null
    }
  }

  fun getFile(fileName: String): File? {
    val file = File(assetsDir, fileName)
    return if (file.exists()) {
      file
    } else {
      null
    }
  }

  fun getFilePath(fileName: String): String? {
    return getFile(fileName)?.absolutePath
  }

  private fun loadImageFile(fileName: String?): File {
    // ceil rounds the scale up, so 2.25 becomes 3 and 1.5 becomes 2, before Helpers.clamp is
    // applied with bounds 1 and 3.
    val intScale = Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3)
    val scaleSuffix = fileSuffixForDpiScale(intScale)
    val shortFileName = FilenameUtils.getName(fileName)
    val fileNameWithoutExtension = FilenameUtils.removeExtension(fileName)

    val fileExtension = FilenameUtils.getExtension(fileName)!!
    val scaledFileName =
        if (fileExtension.isNotBlank()) {
          "$fileNameWithoutExtension$scaleSuffix.$fileExtension"
        } else {
          "$fileNameWithoutExtension$scaleSuffix"
        }
    val scaledFile = File(assetsDir, scaledFileName)
    if (scaledFile.exists()) {
      return scaledFile
    }

    // Cannot determine the target file extension so scan all files and use the first match
    val newestScaledFile =
        scaledFile.parentFile?.walk()?.find {
          val nameWithoutExtensionWithScale = FilenameUtils.removeExtension(it.name)
          nameWithoutExtensionWithScale == "$shortFileName$scaleSuffix"
        }
    if (newestScaledFile != null && newestScaledFile.exists()) {
      return newestScaledFile
    }

    // Handle accidentally saved static image files with incorrect scales by finding a @1x version
    if (scaleSuffix.isEmpty()) {
      val lowestScaledFile =
          scaledFile.parentFile?.walk()?.find {
            val nameWithoutExtensionWithScale = FilenameUtils.removeExtension(it.name)
            nameWithoutExtensionWithScale == "$shortFileName@1x"
          }
      if (lowestScaledFile != null && lowestScaledFile.exists()) {
        return lowestScaledFile
      }
    }

    // Handle accidentally saved static image files with incorrect scales by finding a @3x version
    val highestScaledFile =
        scaledFile.parentFile?.walk()?.find {
          val nameWithoutExtensionWithScale = FilenameUtils.removeExtension(it.name)
          nameWithoutExtensionWithScale == "$shortFileName@3x"
        }
    if (highestScaledFile != null && highestScaledFile.exists()) {
      return highestScaledFile
    }

    // Assume an unscaled image file if no better match is found
    val unscaledFile =
        scaledFile.parentFile?.walk()?.find {
          val nameWithoutExtensionWithScale = FilenameUtils.removeExtension(it.name)
          nameWithoutExtensionWithScale == shortFileName
        }
    if (unscaledFile != null && unscaledFile.exists()) {
      return unscaledFile
    }

    // if no better option can be found, return the full path anyway (for nonexisting files).
    // The caller checks whether the file exists.
    return File(assetsDir, fileName)
  }

  private fun fileSuffixForDpiScale(intScale: Int) = if (intScale == 1) "" else "@${intScale}x"

  companion object {
    fun noAssetPack(): AssetPack = AssetPack("", DisplayMetrics(), 0f)
  }
}
