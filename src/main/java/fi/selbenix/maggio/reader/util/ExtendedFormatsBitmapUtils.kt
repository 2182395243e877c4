/*
 * Routes bitmap decoding and size probing by file extension. Paths ending in .avif go to the
 * native AVIF functions, and all other paths go to BitmapUtils, so callers need not check the
 * format themselves.
 */
@file:JvmName("ExtendedFormatsBitmapUtils")

package fi.selbenix.maggio.reader.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.reader.cache.BitmapUtils
import fi.selbenix.maggio.reader.cache.ImageCache
import java.io.IOException

/**
 * Returns null for non-AVIF paths instead of falling back to another decoder, and decodes AVIF
 * files as RGB_565.
 */
internal fun avifDecodeSampledBitmapFromFile(filePath: String, reqWidth: Int, reqHeight: Int): Bitmap? {
    if (isAvif(filePath)) {
        return decodeAVIF(filePath, reqWidth, reqHeight, Bitmap.Config.RGB_565.ordinal)
    }

    return null
}

/**
 * Native functions that take the bitmap config as a Bitmap.Config ordinal, not as the enum.
 */
internal external fun decodeAVIF(filePath: String, reqWidth: Int, reqHeight: Int, inPreferredConfig: Int): Bitmap?
internal external fun decodeAVIFSize(filePath: String): IntSize

internal fun decodeSampledBitmapFromFile(
    filePath: String,
    reqWidth: Int,
    reqHeight: Int,
    cache: ImageCache,
    options: BitmapFactory.Options?,
) = if (isAvif(filePath)) {
    // Uses the caller's preferred config when options supply one, otherwise RGB_565; the cache
    // argument is used only on the BitmapUtils path.
    decodeAVIF(filePath, reqWidth, reqHeight, options?.inPreferredConfig?.ordinal ?: Bitmap.Config.RGB_565.ordinal)
} else {
    BitmapUtils.decodeSampledBitmapFromFile(filePath, reqWidth, reqHeight, cache, options)
}

@Throws(IOException::class)
internal fun decodeSizeFromBitmapFile(filePath: String): IntSize = if (isAvif(filePath)) {
    decodeAVIFSize(filePath)
} else {
    BitmapUtils.decodeSizeFromBitmapFile(filePath)
}

/**
 * The suffix check is case-sensitive, so a path ending in .AVIF takes the non-AVIF path.
 */
internal fun isAvif(filePath: String) = filePath.endsWith(".avif")
