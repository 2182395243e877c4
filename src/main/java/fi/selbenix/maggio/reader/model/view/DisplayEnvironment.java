/*
 * Holds the screen sizes for both orientations and the device dpi. At construction it derives a
 * memory-based ceiling on the zoomed render scale from the portrait size, and
 * getMaxZoomedRenderScaleFactor clamps the page-based view scale to that ceiling.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.Size;

public class DisplayEnvironment {
    private final float mDeviceDpi;
    private final Size mScreenLandscapeSize;
    private final Size mScreenPortraitSize;
    private final float mMaxZoomedRenderScaleFactor;

    public DisplayEnvironment(int portraitWidth, int portraitHeight, int landscapeWidth, int landscapeHeight, long maxMemory, float deviceDpi) {
        this.mScreenPortraitSize = new Size(portraitWidth, portraitHeight);
        this.mScreenLandscapeSize = new Size(landscapeWidth, landscapeHeight);
        this.mDeviceDpi = deviceDpi;
        this.mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(this.mScreenPortraitSize, maxMemory);
        Log.debug("Max zoomed render scale factor: " + this.mMaxZoomedRenderScaleFactor + ", based on max memory: " + (maxMemory / 1024 / 1024));
    }

    /**
     * Bytes for a 16-bit bitmap with both sides scaled: 1000×1500 at scale 2 gives 2000×3000×2 =
     * 12,000,000.
     */
    private static int calculateImageByteSize(Size size, float scale) {
        float scaledWidth = size.width * scale;
        return (int) (scale * size.height * scaledWidth * 2.0f);
    }

    // Picks the largest scale at which two zoomed bitmaps plus four unscaled ones fit in two thirds of the memory.
    private static float calculateMaxZoomedRenderScaleFactor(Size size, long maxMemory) {
        long memoryBudget = (long) (((float) maxMemory) * 0.6666667f);
        // Tries integer scales 2 to 8 and returns the last one that fit: 1 if scale 2 already
        // fails, and 8 if none fail. For 1000×1500 and a 96 MiB heap the budget is about 67.1 MB.
        // Scale 3 needs 12 MB + 54 MB and fits, while scale 4 needs 12 MB + 96 MB, so 3 is
        // returned.
        int scale = 2;
        while (true) {
            if (scale > 8) {
                return 8.0f;
            }
            float scaleFactor = scale;
            if (((calculateImageByteSize(size, 1.0f) * 2) * 2) + (calculateImageByteSize(size, scaleFactor * 1.0f) * 2) > memoryBudget) {
                break;
            }
            scale++;
        }
        return scale - 1;
    }

    public float getMaxZoomedRenderScaleFactor(float zoomFactor, Size pageSizeInPoints, Size viewSize, float defaultZoomFactor) {
        // The view scale can exceed what memory allows, so the smaller of the two wins.
        return Math.min(this.mMaxZoomedRenderScaleFactor, getMaxZoomedViewScaleFactor(zoomFactor, pageSizeInPoints, viewSize, defaultZoomFactor));
    }

    public float getMaxZoomedViewScaleFactor(float zoomFactor, Size pageSizeInPoints, Size viewSize, float defaultZoomFactor) {
        if (pageSizeInPoints != null) {
            float pageWidthInPoints = pageSizeInPoints.width;
            float viewWidth = viewSize.width;
            // A zero, negative or NaN zoom counts as 1.
            if (!(zoomFactor > 0.0f)) {
                zoomFactor = 1.0f;
            }
            // Divides the page width in inches, at 72 points each, by the view width in inches at
            // the device dpi: 595 points on 1080 px at 420 dpi gives 8.26 / 2.57 ≈ 3.2.
            return (pageWidthInPoints / 72.0f) / (viewWidth / this.mDeviceDpi) * zoomFactor;
        }
        if (!(zoomFactor > 0.0f)) {
            return defaultZoomFactor;
        }
        return zoomFactor;
    }

    public Size getScreenLandscapeSize() {
        return this.mScreenLandscapeSize;
    }

    public Size getScreenPortraitSize() {
        return this.mScreenPortraitSize;
    }
}
