/*
 * Renders MDF document pages into Android bitmaps through native methods in the maggio_native
 * library, which the static block loads when the class is first used. The Java overloads allocate
 * RGB_565 bitmaps and pass them to the native methods to fill, along with the MDF, bitmap store
 * and text store paths. They return the bitmaps only when the native call reports success, so on
 * failure the caller gets null rather than partly drawn bitmaps.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public class MDFPageRenderer {
    public static native boolean renderPage(Bitmap bitmap,
                                            String mdfPath,
                                            String bitmapStorePath,
                                            String textStorePath,
                                            String commonBitmapStorePath,
                                            int width,
                                            int height,
                                            int pixelFormat,
                                            boolean isThumb);

    /**
     * Allocates one width by height bitmap for the native renderer to draw into. The config's
     * ordinal is passed as pixelFormat so both sides agree on the pixel layout.
     */
    public static Bitmap renderPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height, boolean isThumb) {
        Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        boolean success = renderPage(bitmap, mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height, bitmapConfig.ordinal(), isThumb);

        if (success) {
            return bitmap;
        } else {
            return null;
        }
    }

    public static native boolean renderTiledPage(Bitmap[] bitmapTiles,
                                                 String mdfPath,
                                                 String bitmapStorePath,
                                                 String textStorePath,
                                                 String commonBitmapStorePath,
                                                 int width,
                                                 int height,
                                                 int pixelFormat,
                                                 int chunkSize,
                                                 boolean isThumb);

    public static Bitmap[] renderTiledPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height, boolean isThumb) {
        // Defaults to an 8 by 8 grid, which gives 64 tiles.
        return renderTiledPage(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height, isThumb, 8);
    }

    public static Bitmap[] renderTiledPage(String mdfPath, String bitmapStorePath, String textStorePath, String commonBitmapStorePath, int width, int height, boolean isThumb, int chunkSize) {
        Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

        // The page is split into a chunkSize by chunkSize grid. Each tile is width / chunkSize by
        // height / chunkSize in integer division. For width 1000 and chunkSize 8, each tile is 125
        // pixels wide; for width 1001, the extra pixel is dropped.
        int tileCount = chunkSize * chunkSize;
        Bitmap[] bitmaps = new Bitmap[tileCount];

        for (int index = 0 ; index < tileCount ; index++) {
            bitmaps[index] = Bitmap.createBitmap(width / chunkSize, height / chunkSize, bitmapConfig);
        }

        boolean success = renderTiledPage(bitmaps, mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height, bitmapConfig.ordinal(), chunkSize, isThumb);

        if (success) {
            return bitmaps;
        } else {
            return null;
        }
    }

    static {
        System.loadLibrary("maggio_native");
    }
}
