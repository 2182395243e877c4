/*
 * Downscales a page bitmap to an exact target size, first halving it repeatedly while it is more
 * than twice the target width and then doing one final filtered scale. A source smaller than the
 * target in either dimension is returned unchanged.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.common.Log;

public class ImagePageRenderer {
    public static Bitmap renderPage(Bitmap sourceBitmap, int width, int height, boolean useGammaCorrection) {
        if (sourceBitmap == null) {
            throw new IllegalArgumentException("sourceBitmap must be non null");
        }
        // No upscaling: if either target dimension exceeds the source, the original object comes
        // back as is.
        if (width > sourceBitmap.getWidth() || height > sourceBitmap.getHeight()) {
            return sourceBitmap;
        }
        // Halve step by step while far larger than the target, for smoother downscaling
        while (sourceBitmap.getWidth() > width * 2) {
            // Both sides are halved together, for example width 4000 with target 900 becomes 2000
            // and then 1000, where the loop stops because 1000 is not above 1800.
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, true);
            Log.verbose("drawBitmapScaled create created new bitmap of size: %d x %d", Integer.valueOf(sourceBitmap.getWidth()), Integer.valueOf(sourceBitmap.getHeight()));
        }
        if (sourceBitmap.getWidth() > width) {
            return Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
        }
        return Bitmap.createScaledBitmap(sourceBitmap, width, height, true);
    }
}
