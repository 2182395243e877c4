/*
 * Shows one spread of an issue as a zoomable view: an inner ZoomContainerView holds one PageView
 * per page in the spread, and an overlay layer holds HTML web views and crossword puzzles. set()
 * binds a spread model, reuses or creates page views, attaches overlays when interactive and
 * refreshes the bookmark and share buttons, then forces a layout. Laying out runs in two levels:
 * SpreadView sizes the container and derives zoom limits, and the container places each page at
 * the frame the spread model computes. While a zoom gesture runs, page images switch to their
 * maximum render size and return to their earlier size when it ends. Touches are also copied, in
 * page coordinates, to pages that handle links, and didAppearAt/didDisappear/dispose/recycle pass
 * lifecycle events down to the page views.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.ui.DoubleTapListener;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.AdsPrivateApi;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.util.ImagePurpose;
import fi.selbenix.maggio.reader.util.ZoomFactor;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
@SuppressWarnings("PMD.TooManyMethods")
public class SpreadView extends ZoomView {
    /**
     * Inner view that the zoom transform is applied to; every page view is its child, while web
     * view overlays and the buttons container are not.
     */
    @NonNull
    private final ZoomContainerView mZoomContainerView;
    /**
     * Null turns bookmarks off: the bookmark button is hidden and bookmark buttons are not laid
     * out.
     */
    @Nullable
    private final BookmarksGateway mBookmarksGateway;

    /**
     * Base purpose value; it is combined with a normal or thumbnail size flag each time an image
     * size is requested.
     */
    private final int mImagePurpose;

    /**
     * Guards didAppearAt and didDisappear so their spread-wide work runs once per appear/disappear
     * cycle even when called repeatedly.
     */
    private boolean mAppeared;

    @Nullable
    private SpreadViewModel mSpread;
    @Nullable
    private Orientation mOrientation;
    /**
     * Page views in the order of the spread model's pages; null before the first set() and after
     * recycle().
     */
    @Nullable
    private ArrayList<PageView> mPageViews;

    private final String mIssuePresentationIdentifier;

    /**
     * Page view bound to the spread's left page; null when the spread has none. Used for touch
     * forwarding, panning and zoom image sizes.
     */
    @Nullable
    private PageView mLeftPageView;
    @Nullable
    private PageView mRightPageView;

    /**
     * Set by set() so that both onLayout methods run even when the bounds did not change; cleared
     * by SpreadView.onLayout only after the container has been laid out while not zoomed.
     */
    private boolean mForceLayout;
    /**
     * Passed to frameForPage both as its own value and negated, so the model places pages one at a
     * time instead of side by side.
     */
    private boolean mForceOnePageLayout;
    /**
     * False for thumbnail use: pages then get thumbnail-sized images, no overlays and no clicks.
     */
    private boolean mInteractive;

    private final boolean mEnableCrosswords;

    /**
     * Controls both the drawn frame and whether the buttons container is laid out.
     */
    private boolean mSelected = false;
    private final Paint mSelectedFramePainter = new Paint();
    private final int mSelectedColor;
    private final DisplayMetrics mDisplayMetrics;
    private final View mButtonsContainer;

    /**
     * Positions the page views inside the zoomed area using the frames the spread model computes
     * for the current container size.
     */
    public class ZoomContainerView extends ViewGroup {
        public ZoomContainerView(final Context context) {
            super(context);
        }

        @Override
        public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            // The container takes whatever size it is given; SpreadView measures it with exact
            // specs matching its own size.
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);

            setMeasuredDimension(width, height);

            final ArrayList<PageView> pageViews = getPageViews();
            if ((pageViews != null) && (mSpread != null)) {
                for (PageView pageView: pageViews) {
                    final PageViewModel page = pageView.getPage();
                    if (page == null) {
                        continue;
                    }

                    final Size spreadFrameSize = new Size(width, height);

                    // The same frameForPage arguments are used here and in onLayout, so each
                    // measured size equals the frame the page is later laid out in.
                    final Rect pageFrame = mSpread.frameForPage(page, spreadFrameSize, pageView.getSpreadOrientation(),
                        !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);

                    measureChild(pageView, MeasureSpec.makeMeasureSpec(pageFrame.width(), MeasureSpec.EXACTLY),
                                          MeasureSpec.makeMeasureSpec(pageFrame.height(), MeasureSpec.EXACTLY));
                }
            }
        }

        @Override
        public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
            // mForceLayout lets a layout go ahead after set() even when the container's bounds are
            // unchanged.
            if (!changed && !mForceLayout) {
                return;
            }

            final int width = right - left;
            final int height = bottom - top;

            // While zoomed the pages keep their current frames; moving them would shift content
            // under the active zoom transform.
            if (isZoomed()) {
                return;
            }

            final ArrayList<PageView> pageViews = getPageViews();
            if ((pageViews == null) || (mSpread == null)) {
                return;
            }

            @Nullable Rect contentBounds = null;

            for (PageView pageView: pageViews) {
                final PageViewModel page = pageView.getPage();
                if (page == null) {
                    continue;
                }

                final Size spreadFrameSize = new Size(width, height);
                final Rect pageFrame = mSpread.frameForPage(page, spreadFrameSize, pageView.getSpreadOrientation(),
                    !mForceOnePageLayout, mForceOnePageLayout, true, !mInteractive);

                // Interactive pages request a normal image the size of the frame, e.g. a 540x760
                // frame gives a 540x760 image with the whole of it visible.
                if (mInteractive) {
                    // The image size is set before the page view is laid out.
                    pageView.setImageSize(pageFrame.width(), pageFrame.height(), ImagePurpose.withSizeNormal(mImagePurpose));

                    // The whole page is visible when not zoomed.
                    pageView.setVisibleRect(0, 0, pageFrame.width(), pageFrame.height());
                } else {
                    // Thumbnails use the size the page view reports as optimal rather than the
                    // frame size; when none is available the image size is left as it was.
                    final Size optimalThumbnailSize = pageView.optimalThumbnailSize();
                    if (optimalThumbnailSize != null) {
                        pageView.setImageSize(optimalThumbnailSize.getIntSize(), ImagePurpose.withSizeThumbnail(mImagePurpose));
                    } else {
                        Log.warn("Optimal thumbnail size is null.");
                    }
                }

                pageView.layout(pageFrame.left, pageFrame.top,
                                pageFrame.right, pageFrame.bottom);

                // contentBounds starts as the first frame object and is then widened in place, so
                // it ends as the bounding box of all page frames, e.g. 0..540 and 540..1080 wide
                // give 0..1080.
                if (contentBounds == null) {
                    contentBounds = pageFrame;
                } else {
                    contentBounds.union(pageFrame);
                }
            }

            // Stays null when no page view has a page model, in which case the content rect is not
            // updated.
            if (contentBounds != null) {
                setContentRect(contentBounds);
            }

        }

        public void recycle() {
            // Iterate backwards so that removing a child doesn't skip the next one.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                final View childView = getChildAt(i);
                removeView(childView);
            }
        }
    }

    /**
     * Convenience constructor for views without selection colour or bookmarks; the bookmark button
     * is then hidden.
     */
    public SpreadView(final Context context, final int imagePurpose, final String issuePresentationIdentifier, final boolean enableCrosswords) {
        this(context, imagePurpose, 0, null, issuePresentationIdentifier, enableCrosswords);
    }

    /**
     * Builds the view tree once: the zoom container is added first and registered as the zoomed
     * view, then the buttons container is added on top of it so it is not zoomed with the pages.
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public SpreadView(final Context context, final int imagePurpose, final int selectedColor, @Nullable final BookmarksGateway bookmarksGateway, final String issuePresentationIdentifier, final boolean enableCrosswords) {
        super(context);

        mImagePurpose = imagePurpose;
        mSelectedColor = selectedColor;
        mBookmarksGateway = bookmarksGateway;
        mIssuePresentationIdentifier = issuePresentationIdentifier;
        mEnableCrosswords = enableCrosswords;

        mZoomContainerView = new ZoomContainerView(context);
        mZoomContainerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(mZoomContainerView);

        setZoomedView(mZoomContainerView);

        // Debug colouring makes the spread and container bounds visible on screen.
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            setBackgroundColor(0xFF00FF88);
            mZoomContainerView.setBackgroundColor(0xFFFF0000);
        }

        mDisplayMetrics = getResources().getDisplayMetrics();
        // Inflated with no parent and added directly; its size comes from an unspecified measure
        // in onMeasure and its position from onLayout.
        mButtonsContainer = View.inflate(context, R.layout.spread_buttons, null);
        addView(mButtonsContainer);
    }

    /**
     * First tells page views whose page GUID matches the given page that they appeared; the
     * spread-wide didAppearOnSpread notification is then sent only on the first call after a
     * disappear.
     */
    public void didAppearAt(final Page page) {
        if (mPageViews == null) {
            return;
        }

        for (final PageView pageView: mPageViews) {
            final PageViewModel pageViewPage = pageView.getPage();
            if (pageViewPage != null) {
                final String pageGuid = pageViewPage.getPage().getGuid();
                // A page view whose model has a null GUID is never matched.
                if ((pageGuid != null) && (pageGuid.equals(page.getGuid()))) {
                    pageView.didAppear();
                }
            }
        }

        if (mAppeared) {
            return;
        }

        Log.info("didAppear() " + this);

        mAppeared = true;

        for (final PageView pageView: mPageViews) {
            pageView.didAppearOnSpread();
        }
    }

    public void didDisappear() {
        didDisappear(false);
    }

    /**
     * Resets the zoom unless the hosting activity is finishing or the caller asks to keep it, then
     * tells each page view it disappeared; does nothing if the spread is not currently marked as
     * appeared.
     */
    public void didDisappear(final boolean ignoreResetZooming) {
        if (!mAppeared) {
            return;
        }

        Log.info("didDisappear() " + this);

        mAppeared = false;

        boolean shouldResetZooming = true;
        final Context context = getContext();
        if ((context instanceof Activity) && ((Activity)context).isFinishing()) {
            // The zoom is not reset while the activity is finishing.
            shouldResetZooming = false;
        }

        if (ignoreResetZooming) {
            shouldResetZooming = false;
        }
        if (shouldResetZooming) {
            resetZoom();
        }

        if (mPageViews != null) {
            for (final PageView pageView: mPageViews) {
                pageView.didDisappear();
            }
        }
    }

    /**
     * Disposes the page views but keeps the list, so they remain attached and referenced until
     * recycle().
     */
    public void dispose() {
        if (mPageViews == null) {
            return;
        }

        for (final PageView pageView: mPageViews) {
            pageView.dispose();
        }
    }

    /**
     * Binds a spread, orientation and interactivity; the early return compares the spread by
     * identity, so an equal but different model object still triggers a full rebind.
     */
    public void set(@NonNull final SpreadViewModel spread, @NonNull final Orientation orientation, final boolean interactive) {
        if (Log.isDebug()) {
            Log.debug("set, spread: " + spread);
        }

        if ((mSpread == spread) && (mOrientation == orientation) && (mInteractive == interactive)) {
            return;
        }

        mSpread = spread;
        mOrientation = orientation;
        mInteractive = interactive;
        setClickable(mInteractive);
        // A spread with a forced page orientation renders its pages in that orientation while page
        // views still receive the device orientation separately.
        final Orientation pageOrientation = mSpread.hasForcedPageOrientation() ? mSpread.getForcedPageOrientation() : mOrientation;
        // A copy of the old list is consumed from the front, so old views are reused in order:
        // with two old views and one new page, the first old view is reused and the second is
        // removed below.
        final ArrayList<PageView> pageViewsToReuse = (mPageViews != null) ? new ArrayList<PageView>(mPageViews) : null;
        mLeftPageView = null;
        mRightPageView = null;
        final ArrayList<PageView> pageViews = new ArrayList<>();
        boolean updateLeftImage = false;
        boolean updateRightImage = false;
        for (final PageViewModel page: mSpread.getPages()) {
            PageView pageView = null;
            boolean shouldAddSubview = false;
            // Reused views are already children of the container; only newly created views need
            // addView.
            if ((pageViewsToReuse != null) && (pageViewsToReuse.size() > 0)) {
                pageView = pageViewsToReuse.get(0);
                pageViewsToReuse.remove(0);
            } else {
                pageView = new PageView(getContext(), Maggio.getInstance().getImageRenderQueue(), mIssuePresentationIdentifier);
                shouldAddSubview = true;
            }

            pageView.set(page, pageOrientation, mOrientation, mInteractive);

            // Pages that are neither the left nor the right page of the spread are still shown but
            // not tracked as left or right.
            if (mSpread.getLeftPage() == page) {
                mLeftPageView = pageView;
                // Only a reused view is asked to refresh its image after the loop; a new one is
                // not.
                updateLeftImage = !shouldAddSubview;
            } else if (mSpread.getRightPage() == page) {
                mRightPageView = pageView;
                updateRightImage = !shouldAddSubview;
            }

            pageViews.add(pageView);

            if (shouldAddSubview) {
                mZoomContainerView.addView(pageView);
            }

            // Non-interactive spreads drop every auxiliary view; this runs once per page, not once
            // per spread.
            if (mInteractive) {
                configureOverlay(pageOrientation, page, pageView);
            } else {
                removeAllAuxiliaryViews();
            }
        }

        // Leftover old views get didDisappear before removal so they stop their page work when the
        // new spread has fewer pages.
        if (pageViewsToReuse != null) {
            for (final PageView pageView: pageViewsToReuse) {
                pageView.didDisappear();
                mZoomContainerView.removeView(pageView);
            }
        }

        if (updateLeftImage) {
            mLeftPageView.updateImage();
        }

        if (updateRightImage) {
            mRightPageView.updateImage();
        }

        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            if (mLeftPageView != null) {
                mLeftPageView.setBackgroundColor(0xFF8F7845);
            }

            if (mRightPageView != null) {
                mRightPageView.setBackgroundColor(0xFF45788F);
            }
        }

        // The new list is only published after the loop, so getPageViews() still returns the old
        // list while views are being rebound.
        mPageViews = pageViews;
        mForceLayout = true;
        configureButtons();

        // Calling requestLayout during a layout pass would be ignored or repeated, so it is only
        // requested outside one.
        if (!isInLayout()) {
            this.requestLayout();
        }
    }

    /**
     * The frame is drawn after the children, so it lies on top of the pages and overlays; its
     * width comes from a dimension resource read on each draw.
     */
    @Override
    public void dispatchDraw(final Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mSelected) {
            mSelectedFramePainter.setColor(mSelectedColor);
            mSelectedFramePainter.setStyle(Paint.Style.STROKE);
            mSelectedFramePainter.setStrokeWidth(getResources().getDimension(R.dimen.maggio_selected_spread_frame_width));
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mSelectedFramePainter);
        }
    }

    /**
     * Forwarding does not consume the event: super still dispatches it, so link-handling pages see
     * the touch in addition to the normal zoom handling.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        // Touch events are also forwarded to page views that handle links.
        if ((mLeftPageView != null) && mLeftPageView.handlesLinks()) {
            forwardTouchEvent(mLeftPageView, ev);
        }

        if ((mRightPageView != null) && mRightPageView.handlesLinks()) {
            forwardTouchEvent(mRightPageView, ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * With one page present that page is returned. With two, it maps the left page's right edge
     * and the right page's left edge into screen x using the current translation and scale, and
     * returns the left page if either lies right of the spread's horizontal centre, otherwise the
     * right page.
     */
    public PageView getCentermostPageView() {
        if (getLeftPageView() == null) {
            return getRightPageView();
        } else if (getRightPageView() == null) {
            return getLeftPageView();
        } else {
            // Example: width 1080 gives a centre of 540; a right edge of 500 at scale 2 and
            // translation -300 maps to 700, so the left page is returned.
            final float spreadCenterX = getWidth() / 2f;

            final float leftPageViewCenterX = (getCurrentTranslateX() + (getLeftPageView().getX() + getLeftPageView().getWidth()) * getCurrentScale());
            final float rightPageViewCenterX = (getCurrentTranslateX() + getRightPageView().getX() * getCurrentScale());

            final boolean leftPageOffscreen = leftPageViewCenterX > spreadCenterX || rightPageViewCenterX > spreadCenterX;
            return leftPageOffscreen ? getLeftPageView() : getRightPageView();
        }
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    public ArrayList<PageView> getPageViews() {
        return mPageViews;
    }

    public PageView getLeftPageView() {
        return mLeftPageView;
    }

    public PageView getRightPageView() {
        return mRightPageView;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    /**
     * Converts a touch from SpreadView coordinates to the page view's own coordinates in two
     * stages, each a scroll and position offset followed by the inverse of that view's transform
     * matrix.
     */
    private void forwardTouchEvent(final PageView view, final MotionEvent event) {
        // A copy is transformed so the original event reaches super.dispatchTouchEvent unchanged.
        final MotionEvent eventCopy = MotionEvent.obtain(event);
        // Current event location is relative to SpreadView.
        eventCopy.offsetLocation(getScrollX() - mZoomContainerView.getLeft(), getScrollY() - mZoomContainerView.getTop());
        final Matrix inverseMatrixA = new Matrix();
        final Matrix matrixA = mZoomContainerView.getMatrix();
        // Event location is now relative to ZoomContainerView.
        if (!matrixA.isIdentity()) {
            // If the container's matrix cannot be inverted the event is forwarded untransformed,
            // which can place it outside the page and drop it below.
            if (matrixA.invert(inverseMatrixA)) {
                // Transform the event to match the transform of our ZoomContainerView.
                eventCopy.transform(inverseMatrixA);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + view + "'.");
            }
        }
        eventCopy.offsetLocation(mZoomContainerView.getScrollX() - view.getLeft(), mZoomContainerView.getScrollY() - view.getTop());
        // Event location is now relative to the PageView.
        Matrix inverseMatrixB = null;
        final Matrix matrixB = view.getMatrix();
        if (!matrixB.isIdentity()) {
            inverseMatrixB = new Matrix();
            if (matrixB.invert(inverseMatrixB)) {
                // Transform the event to match the transform of the PageView's subviews.
                eventCopy.transform(inverseMatrixB);
            } else {
                Log.error("Matrix cannot be inverted for PageView '" + view + "'.");
            }
        }
        // Only events that land inside the page's bounds are sent to it, so a page that handles
        // links sees touches on its own area only.
        if ((eventCopy.getX() >= 0) && (eventCopy.getX() < view.getWidth()) && (eventCopy.getY() >= 0) && (eventCopy.getY() < view.getHeight())) {
            // Event is located within the bounds of the PageView, dispatch it ourselves.
            view.onSpreadViewTouchEvent(eventCopy);
        }
    }

    // ZoomView overrides

    @SuppressWarnings("OverriddenMethodCallDuringObjectConstruction")
    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Widths are read before super.onMeasure so the container gets the full size from the
        // spec, not from anything ZoomView measures.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // While zoomed the container keeps its last measured size, so the zoom transform stays
        // consistent with the laid-out pages.
        if (!isZoomed()) {
            measureChild(mZoomContainerView, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                   MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // Unspecified specs let the buttons container take its natural size, which onLayout reads
        // to centre it.
        mButtonsContainer.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    }

    @SuppressWarnings("OverriddenMethodCallDuringObjectConstruction")
    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Zoom limits and overlays are recomputed only when bounds change or a rebind forced a
        // layout.
        super.onLayout(changed, left, top, right, bottom);

        final int width = right - left;
        final int height = bottom - top;

        if (changed || mForceLayout) {
            // The container layout triggers its own onLayout, which also reads mForceLayout, so
            // the flag is cleared only after this call.
            if (!isZoomed()) {
                mZoomContainerView.layout(0, 0, width, height);
                mForceLayout = false;
            }

            if (mPageViews != null) {
                float maxZoomScale = 1;

                for (PageView pageView: mPageViews) {
                    final PageViewModel pageViewModel = pageView.getPage();
                    final Orientation pageOrientation = pageView.getPageOrientation();
                    if ((pageViewModel == null) || (pageOrientation == null)) {
                        Log.warn("Page or orientation is null.");
                        continue;
                    }

                    // Compute the max allowed zoom level.

                    final Size maximumRenderSize = pageViewModel.maximumZoomedViewSizeForOrientation(pageOrientation, ZoomFactor.zoomFactor(getContext()));
                    // The zoom cap for a page is its maximum zoomed width over its current width,
                    // e.g. 3000 / 1000 = 3; the spread uses the largest cap among its pages and
                    // never less than 1.
                    final float localMaxZoomScale = maximumRenderSize.width / (float)pageView.getWidth();

                    maxZoomScale = Math.max(maxZoomScale, localMaxZoomScale);

                    // Layout overlay views.

                    layoutOverlayViews(pageView);
                }

                // With no pages the zoom is fixed to exactly 1.
                setMinZoom(1);
                setMaxZoom(maxZoomScale);
            } else {
                setMinZoom(1);
                setMaxZoom(1);
            }

            if (mSelected && (areBookmarksEnabled() || isShareEnabled())) {
                final int buttonsContainerWidth = mButtonsContainer.getMeasuredWidth();
                final int buttonsContainerHeight = mButtonsContainer.getMeasuredHeight();
                // Buttons are centred horizontally: width 1080 and buttons 200 wide give x = 440.
                int buttonsContainerX = (width - buttonsContainerWidth) / 2;
                // The buttons are placed above the selected frame's bottom border.
                int buttonsContainerY = Math.round(height - (getResources().getDimension(R.dimen.maggio_selected_spread_frame_width)) - buttonsContainerHeight);
                mButtonsContainer.layout(buttonsContainerX, buttonsContainerY, buttonsContainerX + buttonsContainerWidth, buttonsContainerY + buttonsContainerHeight);
            }
        }
    }

    @Override
    public void onPan(final float dx, final float dy) {
        final float currentScale = getCurrentScale();

        final float contentLeft = getContentOriginX();
        final float contentTop = getContentOriginY();

        // The pan offset is negated and the scaled content origin removed, then divided by the
        // scale: at scale 2, origin 0, dx -100 and width 1080, left0 = 50 and left1 = 590.
        final int prevdx = (int) ((- dx) - (contentLeft * currentScale));
        final int prevdy = (int) ((- dy) - (contentTop * currentScale));

        final int left0 = (int) (prevdx / currentScale);
        final int top0 = (int) (prevdy / currentScale);

        final int left1 = (int) ((prevdx + getWidth()) / currentScale);
        final int top1 = (int) ((prevdy + getHeight()) / currentScale);

        // With two pages the left page gets the x range clamped to its own width and the right
        // page gets the same range shifted by the left page's width and local offset; vertical
        // values are only shifted by each page's top.
        if ((mLeftPageView != null) && (mRightPageView != null)) {
            final int leftWidth = mLeftPageView.getWidth();

            int localLeftViewLeft = (int) (mLeftPageView.getLeft() - contentLeft);
            int localLeftViewTop = (int) (mLeftPageView.getTop() - contentTop);

            mLeftPageView.setVisibleRect(Helpers.clamp(left0, 0, leftWidth),
                    top0 - localLeftViewTop, Helpers.clamp(left1, 0, leftWidth),
                    top1 - localLeftViewTop);

            final int rightWidth = mRightPageView.getRight();
            int localRightViewTop = (int) (mRightPageView.getTop() - contentTop);

            mRightPageView.setVisibleRect(Helpers.clamp(left0 - leftWidth - localLeftViewLeft, 0, rightWidth),
                    top0 - localRightViewTop, Helpers.clamp(left1 - leftWidth - localLeftViewLeft, 0, rightWidth),
                    top1 - localRightViewTop);
        } else if (mLeftPageView != null) {
            // A single page uses the content rectangle directly with no clamping.
            mLeftPageView.setVisibleRect(left0, top0, left1, top1);
        } else if (mRightPageView != null) {
            mRightPageView.setVisibleRect(left0, top0, left1, top1);
        }
    }

    /**
     * Image sizes saved when a zoom gesture starts so onZoomingEnded can return each page to its
     * pre-zoom size; both are null outside a gesture.
     */
    private IntSize mPreZoomLeftPageImageSize;
    private IntSize mPreZoomRightPageImageSize;

    /**
     * Saves the current sizes, then switches every page to its maximum zoomed render size so the
     * page stays sharp at the largest scale.
     */
    @Override
    public void onZoomingBegan() {
        if (getLeftPageView() != null) {
            mPreZoomLeftPageImageSize = getLeftPageView().getImageSize();
        } else {
            mPreZoomLeftPageImageSize = null;
        }

        if (getRightPageView() != null) {
            mPreZoomRightPageImageSize = getRightPageView().getImageSize();
        } else {
            mPreZoomRightPageImageSize = null;
        }

        if (mPageViews != null) {
            for (PageView pageView : mPageViews) {
                final PageViewModel pageViewModel = pageView.getPage();
                final Orientation pageOrientation = pageView.getPageOrientation();
                if ((pageViewModel == null) || (pageOrientation == null)) {
                    Log.warn("Page or orientation is null.");
                    continue;
                }

                final IntSize maximumRenderSize = pageViewModel.maximumZoomedRenderSizeForOrientation(
                    pageOrientation, ZoomFactor.zoomFactor(getContext()));

                pageView.setImageSize(maximumRenderSize, ImagePurpose.withSizeNormal(mImagePurpose));
            }
        }
    }

    /**
     * Restores each saved size and makes the whole image visible again, then clears the saved
     * values so a later end without a begin logs an error instead of reusing old sizes.
     */
    @Override
    public void onZoomingEnded() {
        if ((getLeftPageView() != null) && (mPreZoomLeftPageImageSize != null)) {
            getLeftPageView().setImageSize(mPreZoomLeftPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getLeftPageView().setVisibleRect(0, 0, mPreZoomLeftPageImageSize.width, mPreZoomLeftPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }

        if ((getRightPageView() != null) && (mPreZoomRightPageImageSize != null)) {
            getRightPageView().setImageSize(mPreZoomRightPageImageSize, ImagePurpose.withSizeNormal(mImagePurpose));
            getRightPageView().setVisibleRect(0, 0, mPreZoomRightPageImageSize.width, mPreZoomRightPageImageSize.height);
        } else {
            Log.error("Pre-zoom image size is null");
        }

        mPreZoomLeftPageImageSize = null;
        mPreZoomRightPageImageSize = null;
    }

    /**
     * Tears the view down: the container drops its children, is detached and the zoom listener is
     * cleared before the page views are recycled and the list is released.
     */
    public void recycle() {
        mZoomContainerView.recycle();
        removeView(mZoomContainerView);
        setZoomViewListener(null);

        ArrayList<PageView> pageViews = getPageViews();
        if (pageViews != null) {

            for (PageView pageView: pageViews) {
                pageView.recycle();
            }
        }

        mPageViews = null;
    }

    /**
     * Returns the first HTML overlay of the page orientation; null when the orientation model or
     * its overlay list is null.
     */
    @Nullable
    private static HtmlOverlay getHtmlOverlay(final PageOrientation pageOrientation) {
        if (pageOrientation == null) {
            Log.error("pageOrientation is null");
            return null;
        }

        final List<HtmlOverlay> htmlOverlays = pageOrientation.getHtmlOverlays();
        if (htmlOverlays == null) {
            return null;
        }

        return htmlOverlays.get(0);
    }

    /**
     * Web views are configured before crosswords for each page during set().
     */
    private void configureOverlay(final Orientation pageOrientation, final PageViewModel pageViewModel, final PageView pageView) {
        configureWebViewsOverlays(pageOrientation, pageViewModel, pageView);
        configureCrosswordsOverlays(pageOrientation, pageViewModel, pageView);
    }

    /**
     * When crosswords are enabled, any existing puzzles manager is invalidated and a fresh one is
     * built for the page even if the page is unchanged; a page without crossword data has its
     * manager removed.
     */
    private void configureCrosswordsOverlays(final Orientation pageOrientation, final PageViewModel pageViewModel, final PageView pageView) {
        if (!mEnableCrosswords) {
            // Crosswords are disabled.
            return;
        }

        final PageOrientation pageOrientationModel = pageViewModel.getPageOrientation(pageOrientation);
        final PageViewPuzzlesManager currentPuzzlesManager = pageView.getPuzzlesManager();
        final CrosswordsPageModel pageCrosswordsModel = pageOrientationModel.getCrosswords();
        if (pageCrosswordsModel == null) {
            // No crosswords for this page.
            if (currentPuzzlesManager != null) {
                currentPuzzlesManager.invalidate();
                pageView.setPuzzlesManager(null);
            }
            return;
        }

        if (currentPuzzlesManager != null) {
            currentPuzzlesManager.invalidate();
        }

        // The manager receives the page GUID, crossword model, screen density and the issue's base
        // path, plus a callback that reports the start of crossword filling to the issue's
        // analytics listener.
        final PageViewPuzzlesManager pageViewPuzzlesManager = new PageViewPuzzlesManager(this,
            pageViewModel.getGuid(),
            pageCrosswordsModel,
            mDisplayMetrics.density,
            pageViewModel.getIssue().getIssueBasePath().getAbsolutePath(),
            () -> {
                // Presentation info is looked up when the callback runs, so nothing is reported if
                // it is no longer registered by then.
                final Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
                if (presentationInfo != null) {
                    presentationInfo.getAnalyticsListener().onDidStartFillingCrossword(null, pageViewModel.getIndexInIssue(),
                        pageViewModel.getContentIndexInIssue(), pageViewModel.getTitle(), pageViewModel.getKicker(),
                        pageViewModel.getAnalyticsID(), AnalyticsUtils.getAnalyticsOrientation(mOrientation));
                }
                return null;
            }
        );

        pageView.setPuzzlesManager(pageViewPuzzlesManager);
    }

    /**
     * Keeps at most one web view overlay per page, taken from the first overlay and the first
     * existing wrapper.
     */
    @SuppressWarnings("PMD.EmptyCatchBlock")
    private void configureWebViewsOverlays(final Orientation pageOrientation, final PageViewModel pageViewModel,
                                           final PageView pageView) {
        final HtmlOverlay overlay = getHtmlOverlay(pageViewModel.getPageOrientation(pageOrientation));
        final ArrayList<MraidWebViewWrapper> currentWebViewWrappers = pageView.getWebViewWrappers();
        // A page without an overlay has its existing web views removed from the auxiliary views.
        if (overlay == null) {
            if (currentWebViewWrappers != null) {
                for (MraidWebViewWrapper webViewWrapper: currentWebViewWrappers) {
                    removeAuxiliaryView(webViewWrapper.getWebView());
                }
            }
            return;
        }

        final String overlayWebViewUrl = pageViewModel.getIndexHtmlPathUrl(overlay);
        final MraidWebViewWrapper currentWebViewWrapper = (currentWebViewWrappers != null) ? currentWebViewWrappers.get(0) : null;
        // When the page already shows the same URL its web view is kept and brought to the front
        // instead of being reloaded.
        if ((currentWebViewWrapper != null) &&
            (currentWebViewWrapper.getUrl() != null) &&
            (currentWebViewWrapper.getUrl().equals(overlayWebViewUrl))) {

            currentWebViewWrapper.getWebView().bringToFront();
            return;
        }

        if (currentWebViewWrapper != null) {
            removeAuxiliaryView(currentWebViewWrapper.getWebView());
        }

        // A new wrapper starts loading immediately, is wrapped in an AuxiliaryView and becomes the
        // page's only web view wrapper.
        final MraidWebViewWrapper webViewWrapper = createWebViewWrapper(overlayWebViewUrl);

        AuxiliaryView auxiliaryView = new AuxiliaryView(webViewWrapper.getWebView());
        addAuxiliaryView(auxiliaryView);

        final ArrayList<MraidWebViewWrapper> webViewWrappers = new ArrayList<>();
        webViewWrappers.add(webViewWrapper);
        pageView.setWebViewWrappers(webViewWrappers);
    }

    /**
     * Builds a web view wrapper for a URL, wires double taps back into the spread's zoom handling,
     * sizes it to match its parent and starts loading.
     */
    private MraidWebViewWrapper createWebViewWrapper(final String urlString) {
        final Context context = getContext();

        final KeyValueStore keyValueStore = Maggio.getGlobalKeyValueStore(context);

        final MraidWebViewWrapper webViewWrapper = new MraidWebViewWrapper(context, keyValueStore,
                AdsPrivateApi.getNativeRequestQueue(Maggio.getInstance().getAdManager()));
        webViewWrapper.setDoubleTapListener(new DoubleTapListener() {
            @Override
            public void onDoubleTap(final MotionEvent event) {
                // The tap is in web view coordinates; it is converted to the zoom view's
                // coordinates before being handled as a double tap on the spread.
                MotionEvent convertedEvent = convertAuxiliaryViewEventCoordinatesToZoomView(webViewWrapper.getWebView(), event);
                SpreadView.this.onDoubleTap(convertedEvent);
            }
        });
        // A transparent background lets the page image under the web view stay visible.
        webViewWrapper.getWebView().setBackgroundColor(Color.TRANSPARENT);
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewWrapper.getWebView().setLayoutParams(layoutParams);
        webViewWrapper.setUrl(urlString);
        webViewWrapper.load();
        return webViewWrapper;
    }

    /**
     * Positions the page's web view and crosswords against its current frame, then refreshes the
     * auxiliary views' transform.
     */
    private void layoutOverlayViews(final PageView pageView) {
        layoutWebViews(pageView);
        layoutCrosswords(pageView);
        updateContentTransform();
    }

    /**
     * The crossword layout gets the model page size for the page's orientation together with the
     * page view's frame.
     */
    private static void layoutCrosswords(final PageView pageView) {
        final PageViewPuzzlesManager puzzlesManager = pageView.getPuzzlesManager();
        if (puzzlesManager == null) {
            return;
        }

        final PageViewModel pageViewModel = pageView.getPage();
        final Orientation pageOrientation = pageView.getPageOrientation();
        if ((pageViewModel == null) || (pageOrientation == null)) {
            Log.warn("Page or orientation is null.");
            return;
        }

        puzzlesManager.updateLayout(pageViewModel.getPageOrientation(pageOrientation).getPageSize(), pageView.getTop(), pageView.getLeft(),
            pageView.getWidth(), pageView.getHeight());
    }

    /**
     * Lays the web view out at its intrinsic size scaled by density, and records the scale that
     * maps that size onto the page view's frame.
     */
    private void layoutWebViews(final PageView pageView) {
        if (pageView.getWebViewWrappers() == null) {
            return;
        }

        if (pageView.getWebViewWrappers().size() == 0) {
            return;
        }

        final MraidWebViewWrapper webViewWrapper = pageView.getWebViewWrappers().get(0);

        final Orientation pageOrientation = pageView.getPageOrientation();
        final PageViewModel pageViewModel = pageView.getPage();
        if ((pageViewModel == null) || (pageOrientation == null)) {
            Log.warn("Page or orientation is null.");
            return;
        }

        final HtmlOverlay overlay = getHtmlOverlay(pageViewModel.getPageOrientation(pageOrientation));
        if (overlay == null) {
            Log.error("No overlay found.");
            return;
        }

        // Example: intrinsic 300x400 at density 2 gives 600x800; a 900 pixel wide page gives sx =
        // 1.5, and right = left + 900 / 1.5 = left + 600.
        final float wi = overlay.getIntrinsicSize().width * mDisplayMetrics.density;
        final float hi = overlay.getIntrinsicSize().height * mDisplayMetrics.density;
        float sx = pageView.getWidth() / wi;
        float sy = pageView.getHeight() / hi;

        final int left = pageView.getLeft();
        final int top = pageView.getTop();

        int right = (int) (pageView.getWidth() * (1 / sx)) + left;
        int bottom = (int) (pageView.getHeight() * (1 / sy)) + top;

        webViewWrapper.getWebView().layout(left, top, right, bottom);

        // The scale and position are stored on the AuxiliaryView; a web view without one keeps its
        // layout but gets no scale.
        final AuxiliaryView auxiliaryView = getAuxiliaryView(webViewWrapper.getWebView());
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.");
            return;
        }
        auxiliaryView.setOriginalScale(sx);
        auxiliaryView.setOriginalPosition(left, top);
    }

    /**
     * Only stores the flag and requests a layout, which lays out the buttons; the frame itself is
     * drawn in dispatchDraw.
     */
    @Override
    public void setSelected(final boolean selected) {
        mSelected = selected;
        requestLayout();
    }

    /**
     * Requests a layout only when the value changes; bounds need not change for it to apply.
     */
    public void setForceOnePageLayout(final boolean forceOnePageLayout) {
        if (mForceOnePageLayout == forceOnePageLayout) {
            return;
        }

        mForceOnePageLayout = forceOnePageLayout;

        if (!isInLayout()) {
            this.requestLayout();
        }
    }

    /**
     * Always false, so the share button is always hidden and the buttons are laid out only when
     * bookmarks are enabled.
     */
    private static boolean isShareEnabled() {
        return false;
    }

    /**
     * A spread is bookmarked when its first page's external index is bookmarked for its issue
     * GUID; false when bookmarks are disabled or no spread is bound.
     */
    private boolean isBookmark() {
        return mBookmarksGateway != null && mSpread != null
                && mBookmarksGateway.isPageBookmarked(
                        mSpread.getFirstPage().getIndexForExternalUse(),
                        mSpread.getSpread().getIssue().getGUID()
                );
    }

    private boolean areBookmarksEnabled() {
        return mBookmarksGateway != null;
    }

    /**
     * Runs on every set(), so the button colour follows the newly bound spread; the selection
     * colour marks a bookmarked spread.
     */
    private void configureButtons() {
        ImageButton bookmarkButton = mButtonsContainer.findViewById(R.id.bookmarkButton);

        if (!areBookmarksEnabled()) {
            bookmarkButton.setVisibility(GONE);
        } else {
            bookmarkButton.setVisibility(VISIBLE);
            if (isBookmark()) {
                bookmarkButton.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                bookmarkButton.clearColorFilter();
            }
            configureBookmarkClickListener(bookmarkButton);
        }

        ImageButton shareButton = mButtonsContainer.findViewById(R.id.shareButton);

        if (!isShareEnabled()) {
            shareButton.setVisibility(GONE);
        } else {
            shareButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Toggles the bookmark for the spread's first page. The button is dimmed and disabled until
     * the gateway calls back, so repeated taps cannot start a second request.
     */
    private void configureBookmarkClickListener(ImageButton button) {
        button.setOnClickListener(v -> {
            if (mBookmarksGateway == null || mSpread == null) {
                return;
            }
            if (isBookmark()) {
                button.setAlpha(.5f);
                button.setEnabled(false);

                mBookmarksGateway.removeBookmark(
                        mSpread.getFirstPage().getIndexForExternalUse(),
                        mSpread.getSpread().getIssue().getGUID(),
                        success -> {
                            button.setAlpha(1f);
                            button.setEnabled(true);
                            if (success) {
                                // After removal the icon is tinted white rather than cleared.
                                button.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                Toast.makeText(
                                        getContext(),
                                        getResources().getString(R.string.ui_error_removing_bookmark),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                );
            } else {
                button.setAlpha(.5f);
                button.setEnabled(false);

                // The page index is read once and used both in the description text and in the
                // bookmark key.
                final int pageIndex = mSpread.getFirstPage().getIndexForExternalUse();

                String description = getResources().getString(
                        R.string.ui_bookmark_description_template,
                        mSpread.getSpread().getIssue().getProductName(),
                        pageIndex
                );

                mBookmarksGateway.addBookmark(
                        pageIndex,
                        description,
                        mSpread.getSpread().getIssue().getGUID(),
                        success -> {
                            button.setAlpha(1f);
                            button.setEnabled(true);
                            if (success) {
                                button.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                Toast.makeText(
                                        getContext(),
                                        getResources().getString(R.string.ui_error_adding_bookmark),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                );
            }
        });
    }

    /**
     * Adds the spread index to the view's default text, which the lifecycle log lines include.
     */
    @Override
    public String toString() {
        final SpreadViewModel spread = getSpread();
        return super.toString() + "{ spreadIndex = " + ((spread != null) ? spread.getIndexInIssue() : "unknown") + " }";
    }
}
