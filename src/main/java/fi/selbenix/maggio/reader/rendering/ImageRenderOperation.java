/*
 * Renders one page image and wraps the resulting bitmaps in a TiledBitmap returned through the
 * operation results. doOperation picks a path: thumbnails and non-MDF pages are decoded from an
 * image file by loadBitmap, either whole or as a grid of regions, while full-size MDF pages are
 * drawn by ImageRenderQueue.drawTiledBitmapScaled from the page's MDF, bitmap store and text store
 * files. The tile divider and image cache are read from the ImageRenderQueue.ImageRenderJob
 * attached as user info, so that job must be attached before the operation runs. Failures,
 * including out-of-memory errors, come back as result exceptions instead of being thrown.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageRenderOperation extends Operation {
    private PageOrientation mPageOrientation;
    private int mWidth;
    private int mHeight;
    private int mPurpose;
    private boolean mUseGammaCorrection;

    /**
     * width and height are the target pixel size, purpose is an ImagePurpose code that decides
     * whether the thumbnail path is used, and the gamma flag is passed on only for MDF rendering.
     */
    public ImageRenderOperation(PageOrientation pageOrientation, int width, int height, int purpose, boolean useGammaCorrection) {
        super(true);
        mPageOrientation = pageOrientation;
        mWidth = width;
        mHeight = height;
        mPurpose = purpose;
        mUseGammaCorrection = useGammaCorrection;
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    /**
     * The cast throws ClassCastException if the attached user info is any other type.
     */
    public int getLegacyTileSizeDivider() {
        return ((ImageRenderQueue.ImageRenderJob) getUserInfo()).legacyTileSizeDivider;
    }

    public ImageCache getImageCache() {
        return ((ImageRenderQueue.ImageRenderJob) getUserInfo()).imageCache;
    }

    /**
     * Returns an array with divider squared slots, or null when the single-image decode yields
     * nothing.
     */
    private Bitmap[] loadBitmap(boolean useThumbnail, ImageCache imageCache) throws IOException {
        File file = ImageRenderQueue.resolveImageFile(mPageOrientation, mWidth, mHeight, useThumbnail);
        String absolutePath = file.getAbsolutePath();
        int legacyTileSizeDivider = getLegacyTileSizeDivider();
        Bitmap[] bitmapArr = new Bitmap[legacyTileSizeDivider * legacyTileSizeDivider];
        int i = 0;
        if (legacyTileSizeDivider == 1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, halving decode memory at the cost
            // of colour depth and alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decodeSampledBitmapFromFile = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromFile(absolutePath, mWidth, mHeight, imageCache, options);
            if (decodeSampledBitmapFromFile == null) {
                return null;
            }
            // Full-size images are scaled to exactly mWidth x mHeight; thumbnails keep whatever
            // size the sampled decode produced.
            if (!useThumbnail) {
                decodeSampledBitmapFromFile = ImageRenderQueue.drawBitmapScaled(decodeSampledBitmapFromFile, mWidth, mHeight, true);
            }
            bitmapArr[0] = decodeSampledBitmapFromFile;
        } else {
            // Tile size is the target divided by the divider, capped by the canvas maximum, so
            // width 2000 with divider 2 asks for 1000-pixel-wide tiles unless the cap is lower.
            ArrayList<Rect> allTiles = new BitmapTiler(mWidth, mHeight, Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, mWidth / legacyTileSizeDivider), Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, mHeight / legacyTileSizeDivider)).allTiles();
            while (i < allTiles.size()) {
                bitmapArr[i] = BitmapUtils.decodeBitmapRegionFromFile(absolutePath, allTiles.get(i), imageCache);
                i++;
            }
        }
        return bitmapArr;
    }

    /**
     * Paths are resolved against the issue base path; when the issue has no common bitmap store,
     * the base path itself is passed in its place, followed by i, i2 and z unchanged.
     */
    private static Bitmap[] renderMDFBitmap(PageOrientation pageOrientation, int i, int i2, boolean z) {
        PageFileReference pageFileReference = pageOrientation.getPageFileReference();
        File issueBasePath = pageOrientation.getPage().getIssue().getIssueBasePath();
        return ImageRenderQueue.drawTiledBitmapScaled(new File(issueBasePath, pageFileReference.getMdfPath()).getAbsolutePath(), new File(issueBasePath, pageFileReference.getBitmapStorePath()).getAbsolutePath(), new File(issueBasePath, pageFileReference.getTextStorePath()).getAbsolutePath(), pageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null ? new File(issueBasePath, pageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath() : issueBasePath.getAbsolutePath(), i, i2, z);
    }

    @Override
    public Operation.OperationResults doOperation() {
        boolean isSizeThumbnail = ImagePurpose.isSizeThumbnail(mPurpose);
        try {
            TiledBitmap tiledBitmap = null;
            // Thumbnails always go through loadBitmap, even for MDF pages, so MDF rendering only
            // happens at full size.
            if (isSizeThumbnail || mPageOrientation.getPageFileReference().getType() != PageFileReference.PageFileReferenceType.MDF) {
                Bitmap[] loadBitmap = loadBitmap(isSizeThumbnail, getImageCache());
                if (loadBitmap != null) {
                    tiledBitmap = new TiledBitmap(loadBitmap, mWidth, mHeight, getLegacyTileSizeDivider());
                }
            } else {
                Bitmap[] renderMDFBitmap = renderMDFBitmap(mPageOrientation, mWidth, mHeight, mUseGammaCorrection);
                if (renderMDFBitmap != null) {
                    // MDF output is wrapped with a fixed divider of 8, not the divider of the job.
                    tiledBitmap = new TiledBitmap(renderMDFBitmap, mWidth, mHeight, 8);
                }
            }
            if (tiledBitmap == null) {
                return new Operation.OperationResults(new Exception("null bitmap decoded"));
            }
            return new Operation.OperationResults(tiledBitmap);
        } catch (Exception e) {
            Log.error("Exception while rendering bitmap", e);
            return new Operation.OperationResults(new Exception("Exception while rendering bitmap"));
        } catch (OutOfMemoryError e2) {
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
            Log.error("OOM while rendering bitmap, cleared caches", e2);
            return new Operation.OperationResults(new Exception("Out of memory while rendering bitmap"));
        }
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer(super.toString());
        // The size text goes in two characters before the end of the base string, so the base
        // string must be at least two characters long.
        stringBuffer.insert(stringBuffer.length() - 2, ", size=(" + mWidth + ", " + mHeight + ")");
        return stringBuffer.toString();
    }
}
