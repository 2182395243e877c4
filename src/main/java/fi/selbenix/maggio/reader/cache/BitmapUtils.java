package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import java.io.IOException;

/**
 * Image utilities.
 */
public class BitmapUtils {
    /**
     * Calculates the in sample size without limiting the pixel count.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        return calculateInSampleSize(options, reqWidth, reqHeight, false);
    }

    /**
     * @param options BitmapFactory options to decode bitmap
     * @param reqWidth wanted with
     * @param reqHeight wanted height
     * @param limitPixelCount if true tries to calculate in sample size so that the amount of pixels wanted is < 2 * the wanted pixel count asked
     * @see #calculateInSampleSize(BitmapFactory.Options, int, int)
     * @return in sample size to use
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight, boolean limitPixelCount) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A source no larger than the request in either dimension is never sampled and keeps 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            if (limitPixelCount) {
                // limit out pixel count
                long pixelCount  = ((long) width * height) / ((long) inSampleSize * inSampleSize);
                // Each doubling of inSampleSize quarters the pixel count. Example: a 4000x3000
                // source requested at 1000x1000 leaves the first loop at 2, giving 3,000,000
                // pixels against a limit of 2,000,000, so this loop stops at 4 with 750,000
                // pixels.
                long goodPixelCount = (reqWidth * reqHeight) * 2;
                while (pixelCount > goodPixelCount) {
                    inSampleSize *= 2;
                    pixelCount /= 4;
                }
            }
        }

        return inSampleSize;
    }

    private BitmapUtils() {
    }

    /**
     * Load a rect sized region from a photo file.
     * 
     * @param path
     *            file to read screen region from
     * @param screenRegion
     *            region to decode
     * @param cache
     *            cache whose statistics are updated
     *
     * @return bitmap or null
     */
    public static Bitmap decodeBitmapRegionFromFile(String path, Rect screenRegion, ImageCache cache) throws IOException {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and keeps no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        options.outWidth = screenRegion.width();
        options.outHeight = screenRegion.height();

        BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(path, false);

        bitmap = bitmapRegionDecoder.decodeRegion(screenRegion, options);

        cache.getStats().log(screenRegion.width(), screenRegion.height(), true, false, null, false);

        return bitmap;
    }

    /**
     * Decode a bitmap directly from file, sampled down towards the requested size,
     * and log the decode to the cache statistics
     *
     * @param filePath bitmap file path
     * @param bitmapW bitmap width to read
     * @param bitmapH bitmap height to read
     * @param imageCache cache whose statistics are updated
     * @param inBitmapDecodeOptions re-usable options object or null
     * @return bitmap or null
     */
    public static Bitmap decodeSampledBitmapFromFile(String filePath,
            int bitmapW, int bitmapH, ImageCache imageCache, BitmapFactory.Options inBitmapDecodeOptions) {
        BitmapFactory.Options options = inBitmapDecodeOptions;

        if (options == null) {
            options = new BitmapFactory.Options();
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;

        // With inJustDecodeBounds set, this pass returns no bitmap and only fills outWidth and
        // outHeight. A caller's options object is changed here and by the steps below.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, bitmapW, bitmapH);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap ret = BitmapFactory.decodeFile(filePath, options);
        // The statistics record the requested size, not the decoded bitmap's size.
        imageCache.getStats().log(bitmapW, bitmapH, true, false, null, false);

        return ret;
    }

    /**
     * Decode bitmap size from a bitmap file
     *
     * @param path file path
     * @return bitmap size
     */
    public static IntSize decodeSizeFromBitmapFile(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // If the file cannot be decoded, Android leaves both sizes at -1.
        return new IntSize(options.outWidth, options.outHeight);
    }
}
