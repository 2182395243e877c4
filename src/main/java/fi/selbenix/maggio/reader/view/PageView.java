/*
 * Keeps one page view in step with the page and orientation it is set to, and asks the render
 * queue for an image whenever the size or purpose it is given changes. The queue answers through
 * onRenderImage, which swaps in the delivered bitmap and holds a retained reference to at most one
 * at a time. The result is shown either as one bitmap or as a grid of tiles. Touches that the
 * spread forwards go to a gesture detector, and each confirmed single tap is mapped into page
 * coordinates and matched against the page's link areas. dispose and recycle cancel pending
 * renders and release the held bitmap.
 */
package fi.selbenix.maggio.reader.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.cache.ReferenceCount;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.TiledBitmap;
import fi.selbenix.maggio.reader.util.BitmapTiler;
import fi.selbenix.maggio.reader.util.ImagePurpose;

import java.util.ArrayList;

/**
 * Shows one page of a spread: the page image, rendered by the {@link ImageRenderQueue} at the size
 * the spread asks for (larger while zoomed), drawn in tiles when it is rendered in parts. Taps on
 * the page's links open them.
 */
public class PageView extends TilingImageView implements ImageRenderQueue.RenderListener {

    /**
     * Cancellations pass this view as the listener, so this view cancels only the requests it made
     * itself.
     */
    private final ImageRenderQueue mRenderQueue;
    /**
     * Used only to look up the issue's presentation info when a link click is reported to
     * analytics.
     */
    private final String mIssuePresentationIdentifier;
    /**
     * onSingleTapConfirmed fires only after the double-tap window passes without a second tap, so
     * a double tap never opens a link.
     */
    private final GestureDetector mLinkTapDetector;

    /**
     * Together with mPageOrientation, this selects the PageOrientation that is rendered and
     * hit-tested; mSpreadOrientation only picks the thumbnail size.
     */
    @Nullable private PageViewModel mPage;
    @Nullable private Orientation mPageOrientation;
    @Nullable private Orientation mSpreadOrientation;
    /**
     * Read only by handlesLinks.
     */
    private boolean mInteractive;

    /**
     * Null until setImageSize is called, and reset to null when the page or orientation changes,
     * so updateImage does nothing until a size is given again.
     */
    @Nullable private IntSize mImageSize;
    private int mImagePurpose;
    /**
     * The only bitmap reference this view has retained; clearImage releases it, and every path
     * that replaces the image goes through clearImage so retains and releases stay paired.
     */
    @Nullable private ReferenceCount<TiledBitmap> mShownBitmap;

    @Nullable private PageViewPuzzlesManager mPuzzlesManager;
    @Nullable private ArrayList<MraidWebViewWrapper> mWebViewWrappers;

    public PageView(Context context, ImageRenderQueue renderQueue, String issuePresentationIdentifier) {
        super(context);
        mRenderQueue = renderQueue;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        setScaleType(ImageView.ScaleType.FIT_XY);

        mLinkTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
                return openLinkAt(event.getX(), event.getY());
            }
        });
    }

    /**
     * Only a new page object (compared by identity) or a new page orientation discards the image;
     * a change of spread orientation or interactivity alone keeps the bitmap and mImageSize.
     */
    public void set(PageViewModel page, Orientation pageOrientation, Orientation spreadOrientation, boolean interactive) {
        boolean changed = page != mPage || pageOrientation != mPageOrientation;
        mPage = page;
        mPageOrientation = pageOrientation;
        mSpreadOrientation = spreadOrientation;
        mInteractive = interactive;
        if (changed) {
            // Pending renders for the old page are cancelled before the image is cleared;
            // onRenderImage also drops results whose orientation no longer matches.
            mRenderQueue.cancelRenderings(this);
            clearImage();
            mImageSize = null;
        }
    }

    @Nullable
    public PageViewModel getPage() {
        return mPage;
    }

    @Nullable
    public Orientation getPageOrientation() {
        return mPageOrientation;
    }

    @Nullable
    public Orientation getSpreadOrientation() {
        return mSpreadOrientation;
    }

    @Nullable
    public IntSize getImageSize() {
        return mImageSize;
    }

    public void setImageSize(int width, int height, int imagePurpose) {
        setImageSize(new IntSize(width, height), imagePurpose);
    }

    public void setImageSize(IntSize size, int imagePurpose) {
        // Compares field by field, so repeating a request with equal width, height and purpose
        // does not cancel and restart a render already in progress.
        if (mImageSize != null && mImageSize.width == size.width && mImageSize.height == size.height
                && mImagePurpose == imagePurpose) {
            return;
        }
        mImageSize = size;
        mImagePurpose = imagePurpose;
        updateImage();
    }

    /**
     * The size of the page's thumbnail in the spread's orientation, for grid cells.
     */
    @Nullable
    public Size optimalThumbnailSize() {
        if (mPage == null || mSpreadOrientation == null) {
            return null;
        }
        return mPage.thumbnailSizeForSpreadOrientation(mSpreadOrientation);
    }

    /**
     * Asks the render queue for the page image at the current size; the result arrives in
     * {@link #onRenderImage}. Ad pages only have thumbnail images.
     */
    public void updateImage() {
        // Null when there is no page, no orientation, or the page lacks that orientation.
        PageOrientation pageOrientation = currentPageOrientation();
        if (pageOrientation == null || mImageSize == null || mImageSize.width <= 0 || mImageSize.height <= 0) {
            return;
        }
        int purpose = mImagePurpose;
        // mPage is not null here, because currentPageOrientation returns non-null only when mPage
        // is set.
        if (mPage.isAdPage()) {
            purpose = ImagePurpose.withSizeThumbnail(purpose);
        }
        // Any earlier request from this view is cancelled, so only the latest size is rendered.
        mRenderQueue.cancelRenderings(this);
        try {
            mRenderQueue.renderImage(this, pageOrientation, mImageSize, purpose);
        } catch (Exception e) {
            // The failure is logged and swallowed, and the view keeps whatever image it already
            // shows.
            Log.error("Rendering page image failed", e);
        }
    }

    @Override
    public void onRenderImage(PageOrientation pageOrientation, int width, int height,
                              ReferenceCount<TiledBitmap> referenceCount, int imagePurpose, boolean fromCache) {
        // Drops results for a different page orientation, such as one requested before set
        // switched pages.
        if (pageOrientation != currentPageOrientation() || referenceCount == null) {
            return;
        }
        // Retaining before clearImage keeps the count from reaching zero in between when the
        // delivered reference is the same one already shown.
        referenceCount.retain();
        clearImage();
        mShownBitmap = referenceCount;

        TiledBitmap tiledBitmap = referenceCount.getObject();
        Bitmap[] bitmaps = tiledBitmap.bitmaps;
        if (bitmaps.length == 1) {
            setTilesEnabled(false);
            setImageBitmap(bitmaps[0]);
        } else {
            setImageDrawable(null);
            setFullSize(tiledBitmap.width, tiledBitmap.height);
            // Rebuilds the tile grid the bitmaps were cut into: each tile is the full size divided
            // by the divider, capped at the canvas maximum. For example, width 4000, divider 2 and
            // max 2048 give tiles min(2048, 2000) = 2000 wide.
            ArrayList<Rect> tiles = new BitmapTiler(tiledBitmap.width, tiledBitmap.height,
                    Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_WIDTH, tiledBitmap.width / tiledBitmap.divider),
                    Math.min(MaggioGlobals.CANVAS.MAX_BITMAP_HEIGHT, tiledBitmap.height / tiledBitmap.divider)).allTiles();
            // Bitmaps and tiles are paired by index in the tiler's order; the loop stops at the
            // shorter list, and tiles with a null bitmap stay empty.
            for (int i = 0; i < bitmaps.length && i < tiles.size(); i++) {
                if (bitmaps[i] != null) {
                    addTile(tiles.get(i), bitmaps[i]);
                }
            }
            setTilesEnabled(true);
            invalidate();
        }
    }

    @Nullable
    private PageOrientation currentPageOrientation() {
        // Checks that the page has that orientation before fetching it.
        if (mPage == null || mPageOrientation == null || !mPage.getPage().hasPageOrientationForOrientation(mPageOrientation)) {
            return null;
        }
        return mPage.getPageOrientation(mPageOrientation);
    }

    private void clearImage() {
        // Calling this again with nothing shown only clears the view.
        clearTiles(true);
        setImageDrawable(null);
        if (mShownBitmap != null) {
            mShownBitmap.release();
            mShownBitmap = null;
        }
    }

    // Appearance

    public void didAppear() {
        if (mPuzzlesManager != null) {
            mPuzzlesManager.puzzlesDidAppear();
        }
    }

    public void didAppearOnSpread() {
        // Renders only when no bitmap is held, so reappearing with an image already shown requests
        // nothing.
        if (mShownBitmap == null) {
            updateImage();
        }
    }

    public void didDisappear() {
        // Unlike dispose, this keeps the shown bitmap and only stops pending renders.
        mRenderQueue.cancelRenderings(this);
    }

    public void dispose() {
        mRenderQueue.cancelRenderings(this);
        clearImage();
    }

    public void recycle() {
        // dispose releases the image; the fields cleared after it make the next set count as a
        // change for any non-null page.
        dispose();
        if (mPuzzlesManager != null) {
            mPuzzlesManager.invalidate();
            mPuzzlesManager = null;
        }
        mWebViewWrappers = null;
        mPage = null;
        mPageOrientation = null;
        mSpreadOrientation = null;
        mImageSize = null;
    }

    // Overlays

    @Nullable
    public PageViewPuzzlesManager getPuzzlesManager() {
        return mPuzzlesManager;
    }

    public void setPuzzlesManager(@Nullable PageViewPuzzlesManager puzzlesManager) {
        mPuzzlesManager = puzzlesManager;
    }

    @Nullable
    public ArrayList<MraidWebViewWrapper> getWebViewWrappers() {
        return mWebViewWrappers;
    }

    public void setWebViewWrappers(@Nullable ArrayList<MraidWebViewWrapper> webViewWrappers) {
        mWebViewWrappers = webViewWrappers;
    }

    // Links

    public boolean handlesLinks() {
        PageOrientation pageOrientation = currentPageOrientation();
        // True only when the view is interactive and the current orientation has at least one
        // link.
        return mInteractive && pageOrientation != null && pageOrientation.getLinks() != null
                && !pageOrientation.getLinks().isEmpty();
    }

    /**
     * Receives the touches on this page that the spread forwards, in this view's coordinates.
     */
    public void onSpreadViewTouchEvent(MotionEvent event) {
        mLinkTapDetector.onTouchEvent(event);
    }

    private boolean openLinkAt(float x, float y) {
        PageOrientation pageOrientation = currentPageOrientation();
        // A zero width or height would divide by zero in the mapping below.
        if (pageOrientation == null || pageOrientation.getLinks() == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        Size pageSize = pageOrientation.getPageSize();
        // Scales view coordinates to page coordinates. For example, page width 1000 in a
        // 500-pixel-wide view turns a tap at x 100 into pageX 200.
        float pageX = x * pageSize.width / getWidth();
        float pageY = y * pageSize.height / getHeight();
        // The first link in list order whose area contains the point is opened, so where areas
        // overlap the earlier link wins.
        for (ContentDataLink link : pageOrientation.getLinks()) {
            RectF area = link.getArea();
            if (area != null && link.getURL() != null && area.contains(pageX, pageY)) {
                // A tap that opens a link returns true; any other tap returns false.
                openLink(link);
                return true;
            }
        }
        return false;
    }

    private void openLink(ContentDataLink link) {
        String url = link.getURL().toString();
        Log.info("Opening link " + url);
        // The click is reported only if presentation info exists for this issue; mPage is not null
        // because a link was found through currentPageOrientation.
        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo != null) {
            presentationInfo.getAnalyticsListener().onLinkClicked(null, mPage.getGuid(), url);
        }
        // When no app can handle the URL, the failure is logged and nothing else happens.
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.warn("No activity for link " + url, e);
        }
    }

    @Override
    public String toString() {
        return "PageView@" + Integer.toHexString(hashCode()) + "{ page=" + (mPage != null ? mPage.getIndexInIssue() : "none")
                + ", imageSize=" + mImageSize + " }";
    }
}
