package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import fi.selbenix.maggio.reader.util.DisplayResolution;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Constants/globals which are used by the Maggio library.
 */
public interface MaggioGlobals {
    /**
     * Enables primitive debug logging. Disabled by default, enable manually
     * when you really need to have it.
     */
    boolean DEBUG = false;

    /**
     * Debug: write current page number to bitmap.
     */
    boolean DEBUG_WRITE_PAGE_NUMBER_TO_BITMAP = false;

    /**
     * Enables bitmap caching.
     */
    boolean ENABLE_BITMAP_CACHING = true;

    /**
     * Enables bitmap reuse with BitmapFactory.
     */

    boolean RECYCLE_BITMAPS = true;

    /**
     * What is the tile size divider when rendering a tiled bitmap. Increasing
     * this value divides the tile size smaller and more bitmaps are created.
     */
    int TILE_SIZE_DIVIDER = 8;

    /**
     * What is the tile size divider when rendering a tiled bitmap in legacy mode.
     */
    int LEGACY_TILE_SIZE_DIVIDER = 2;

    /**
     * Canvas-related constants.
     */
    class CANVAS {
        /**
         * Max bitmap width used to tile. 0 when uninitialized.
         */
        public static int MAX_BITMAP_WIDTH;

        /**
         * Max bitmap height used to tile. 0 when uninitialized.
         */
        public static int MAX_BITMAP_HEIGHT;

        /**
         * Max texture size used for tiling. 0 when uninitialized.
         */
        public static int MAX_TEXTURE_SIZE;

        /**
         * Returns maximum allowed bitmap size. When initialized this is the
         * Canvas.getMaximumBitmapWidth() value, otherwise the maximum texture
         * size is used.
         * @return maximum allowed bitmap size
         */
        public static int getMaxBitmapSize() {
            int maxBitmapSize;

            if (isInitialized()) {
                maxBitmapSize = MAX_BITMAP_WIDTH;
            } else {
                maxBitmapSize = getMaxTextureSize();
            }

            return maxBitmapSize;
        }

        /**
         * Gets the maximum texture size, queried from the EGL configurations
         * unless MAX_TEXTURE_SIZE is set.
         * @return the maximum texture size
         */
        private static int getMaxTextureSize() {
            if (MAX_TEXTURE_SIZE != 0) {
                return MAX_TEXTURE_SIZE;
            }

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            // The returned EGL version is not used
            int[] version = new int[2];
            egl.eglInitialize(display, version);

            int[] totalConfigurations = new int[1];
            egl.eglGetConfigs(display, null, 0, totalConfigurations);

            EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
            egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

            int[] textureSize = new int[1];
            int maximumTextureSize = 0;

            // Iterate through all the configurations to located the maximum
            // texture size
            for (int i = 0; i < totalConfigurations[0]; i++) {
                // Only the width is checked
                egl.eglGetConfigAttrib(display,
                        configurationsList[i],
                        EGL10.EGL_MAX_PBUFFER_WIDTH,
                        textureSize);

                // Keep track of the maximum texture size
                if (maximumTextureSize < textureSize[0]) {
                    maximumTextureSize = textureSize[0];
                }
            }

            egl.eglTerminate(display);
            return maximumTextureSize;
        }

        /**
         * Initialize from non-static context, must be called if there isn't a
         * static context available when trying to retrieve MAX_BITMAP_WIDTH or
         * MAX_BITMAP_HEIGHT.
         * @param canvas any non-null Canvas
         */
        public static void init(Canvas canvas) {
            if (MAX_BITMAP_WIDTH == 0) {
                MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
                MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            }
        }

        /**
         * Gets whether there has been initialization done which allows the user
         * to acquire canvas specific information.
         * @return true if initialized, otherwise false
         */
        public static boolean isInitialized() {
            return MAX_BITMAP_WIDTH != 0;
        }

        /**
         * Is the bitmap with the specified dimensions within the dimensions allowed on this device?
         * If the device is recognized as a low-memory device, compares requested dimensions against screen resolution.
         * @param bitmapWidth width of bitmap
         * @param bitmapHeight height of bitmap
         * @return false if dimensions are too big to be used, otherwise true
         */
        public static boolean isWithinMaxDimensions(int bitmapWidth, int bitmapHeight) {
            if (sIsLowMemoryDevice && sDisplayResolution != null) {
                boolean withinPortraitDimensions = bitmapWidth > sDisplayResolution.portraitScreenWidth
                        && bitmapHeight > sDisplayResolution.portraitScreenHeight;
                boolean withinLandscapeDimensions = bitmapWidth > sDisplayResolution.landscapeScreenWidth
                        && bitmapHeight > sDisplayResolution.landscapeScreenHeight;

                if (withinPortraitDimensions || withinLandscapeDimensions) {
                    return false;
                }
            }

            if ((MAX_BITMAP_WIDTH != 0 || MAX_BITMAP_HEIGHT != 0)
                    && (bitmapWidth > MAX_BITMAP_WIDTH || bitmapHeight > MAX_BITMAP_HEIGHT)) {
                return false;
            }

            return true;
        }

        /**
         * Set if this device is considered to be a low-memory device.
         * If this is set, dimensions are checked against the device screen size in isWithinMaxDimensions().
         * @param isLowMemoryDevice true if this is a low-memory device, otherwise false
         * @param displayResolution display resolution of this device. Should be set but may be null.
         */
        public static void setDeviceInfo(boolean isLowMemoryDevice, DisplayResolution displayResolution) {
            sIsLowMemoryDevice = isLowMemoryDevice;
            sDisplayResolution = displayResolution;
        }

        private static boolean sIsLowMemoryDevice;
        private static DisplayResolution sDisplayResolution;
    }
}
