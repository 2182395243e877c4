/*
 * Decodes an image file at a reduced size. A bounds-only decode reads the dimensions,
 * calculateInSampleSize picks a power-of-two divisor that keeps both sides at or above the
 * request, and the full decode uses it. After each out-of-memory error the decode doubles that
 * divisor and tries again.
 */
package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;

import java.io.File;

public class BitmapUtils
{

    private static int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight)
    {

        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;

        if (height > requestedHeight || width > requestedWidth)
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Example: a 4000x3000 image with a 1000x750 request has halves 2000 and 1500;
            // inSampleSize goes 1 to 2 to 4, then 1500/4 < 750 stops the loop, giving 4 and a
            // 1000x750 result.
            while (halfHeight / inSampleSize >= requestedHeight && halfWidth / inSampleSize >= requestedWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(File source, int requestedWidth, int requestedHeight)
    {

        String fileName = source.getAbsolutePath();

        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requestedWidth, requestedHeight);

        // Decode bitmap with inSampleSize set
        boolean done = false;
        Bitmap loadedImage = null;
        // Repeats until a decode returns without an OutOfMemoryError; each retry halves both
        // dimensions again, and the result can still be null if the file cannot be decoded.
        while (!done)
        {
            try
            {
                options.inJustDecodeBounds = false;
                loadedImage = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
                done = true;
            }
            catch (OutOfMemoryError oome)
            {
                Log.error("Out of memory while loading image! Trying again with a bigger sample size.");
                System.gc();
                options.inSampleSize *= 2;
            }
        }

        return loadedImage;

    }

}
