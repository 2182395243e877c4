/*
 * Contract for loading a page bitmap and reporting the size to draw it at.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

public interface BitmapProvider {
    Bitmap getBitmap();

    Size getScaledSize(final Bitmap bitmap, final Size originalSize);
}
