/*
 * Works out how much memory a page bitmap takes up: a plain image counts its bitmap's byte count,
 * and a tiled image counts its tiled bitmap's sizeOf.
 */
package fi.selbenix.maggio.reader.editions.rendering;

import kotlin.NoWhenBranchMatchedException;

public final class EditionsReaderImageCacheKt {
    static final int imageMemory(PageBitmap pageBitmap) {
        if (pageBitmap instanceof PageBitmap.Image) {
            return ((PageBitmap.Image) pageBitmap).getBitmap().getByteCount();
        }
        if (pageBitmap instanceof PageBitmap.TiledImage) {
            return ((PageBitmap.TiledImage) pageBitmap).getTiledBitmap().sizeOf();
        }
        // Any other PageBitmap subtype throws, so each new subtype needs its own branch here.
        throw new NoWhenBranchMatchedException();
    }
}
