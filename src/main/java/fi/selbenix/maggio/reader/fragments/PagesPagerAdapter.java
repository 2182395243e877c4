/*
 * Drives the SpreadPager as its adapter, with one fragment per spread and scroll stops either per
 * spread or per page. Stops are per page when a spread-layout issue is shown in portrait, where a
 * two-page spread is two pager widths wide. It listens to settled stops and zoom callbacks and
 * turns the stop into mCurrentPage. It then tells each existing SpreadView whether it appeared or
 * disappeared, and reports visible pages to the RuleEngine and navigation to the analytics
 * listener. A requested orientation waits in mPendingOrientation until onSizeChanged sees a pager
 * of matching shape, and page requests made before the first global layout wait for that layout.
 * While a two-page spread is zoomed in portrait it shrinks to one pager width and loses one stop,
 * so stop indices at or past mBeforeZoomStopIndex map one page further on.
 */
package fi.selbenix.maggio.reader.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.FragmentStatePagerAdapter;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.ViewPager;
import fi.selbenix.maggio.reader.view.ZoomView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

// Can change size based on one-page-portrait or two-page-spread mode.
public class PagesPagerAdapter extends FragmentStatePagerAdapter
        implements ViewPager.OnPageChangeListener, ZoomView.ZoomViewListener {
    /**
     * Callback run each time the pager reports a newly selected position, through onPageSelected.
     */
    public interface PageChangeListener {
        void onPageChanged();
    }

    /**
     * Held weakly so the adapter does not keep the activity alive; analytics calls pass
     * mActivity.get(), which is null once the activity has been collected.
     */
    private WeakReference<Activity> mActivity;
    private RuleEngine mRuleEngine;
    private IssueViewModel mIssue;
    private SpreadPager mSpreadPager;
    /**
     * Looked up by issue identifier; supplies the analytics listener and the identifier given to
     * each new SpreadFragment.
     */
    private Maggio.IssuePresentationInfo mIssuePresentationInfo;
    /**
     * Page last resolved from a settled stop, a pan or setCurrentPage; null until the first such
     * resolution.
     */
    private PageViewModel mCurrentPage;
    /**
     * Set by setCurrentPage before the first layout, or by setPagerPage while an orientation is
     * pending; the first global layout moves the pager to it and clears it.
     */
    private PageViewModel mPendingCurrentPage;
    private String mPendingCurrentPageGesture;
    private PageChangeListener mPageChangeListener;
    /**
     * True from construction and again after viewRemovedFromWindow; while true, setCurrentPage
     * only records the request.
     */
    private boolean mFirstLayout;
    /**
     * While true, onMoveToPageStop returns at once, so pager moves made to reposition the current
     * page are not reported as navigation.
     */
    private boolean mInOnSizeChanged;

    // Cached page positions (in pixels).
    private int [] mStopOffsets;

    /**
     * Passed unchanged to every SpreadFragment created in getItem.
     */
    private boolean mEnableCrosswords;

    /**
     * mOrientation is the orientation the layout uses and mPendingOrientation the latest requested
     * one; both start INVALID. useOnePagePortraitMode throws while mOrientation is INVALID.
     */
    private Orientation mOrientation = Orientation.INVALID, mPendingOrientation = mOrientation;
    /**
     * Last stop seen by onScrollingFinished, starting at 0; compared with the next stop to pick
     * the swipe direction.
     */
    private int mLastStopIndex;

    // Zooming management:
    private int mBeforeZoomStopIndex = -1;
    /**
     * The two-page spread zoomed in one-page portrait mode, which getPageWidth shrinks to one
     * pager width; paired with mBeforeZoomStopIndex, which holds the stop current when that zoom
     * began, or -1 when there is none.
     */
    private SpreadViewModel mCurrentZoomedPortraitSpread;
    /**
     * When set, the first onZoomed from this view clears it and starts zooming; a different view
     * zooming meanwhile is an error.
     */
    private SpreadView mStartingZoomingSpreadView;
    /**
     * The view currently zoomed; endZooming() without an argument acts on it.
     */
    private SpreadView mCurrentZoomedSpreadView;
    /**
     * Set while startZooming or endZooming reposition the pager, so stop changes and zoom
     * callbacks caused by that repositioning are ignored.
     */
    private boolean mManagingZoom;

    /**
     * Registers itself as the pager's adapter and page-change listener, and adds a global layout
     * listener that does the first positioning.
     */
    public PagesPagerAdapter(
            final Activity activity,
            FragmentManager fragmentManager,
            final RuleEngine ruleEngine,
            final String issueIdentifier,
            final IssueViewModel issue,
            final SpreadPager pager,
            final PageChangeListener pageChangeListener,
            final Boolean enableCrosswords ) {
        super(fragmentManager);

        mActivity = new WeakReference<Activity>(activity);
        mRuleEngine = ruleEngine;
        mIssue = issue;
        mSpreadPager = pager;
        mIssuePresentationInfo = Maggio.getInstance().getPresentationInfo(issueIdentifier);
        mPageChangeListener = pageChangeListener;
        mEnableCrosswords = enableCrosswords;
        mFirstLayout = true;

        mSpreadPager.setAdapter(this);
        mSpreadPager.setOnPageChangeListener(this);
        // The listener stays registered but acts only while mFirstLayout is set and the pager is
        // attached to a window (non-null window token).
        mSpreadPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mFirstLayout && !(mSpreadPager.getWindowToken() == null)) {
                    mFirstLayout = false;

                    if (mPendingCurrentPage != null) {
                        // Setting mInOnSizeChanged silences onMoveToPageStop while the pager
                        // moves, so navigation is reported once below with the saved gesture; the
                        // previous flag value is then restored.
                        boolean wasInOnSizeChanged = mInOnSizeChanged;
                        mInOnSizeChanged = true;
                        setPagerPage(mPendingCurrentPage);
                        mInOnSizeChanged = wasInOnSizeChanged;
                        mPendingCurrentPage = null;
                    }

                    // Resolves the stop the pager ended on, with the gesture saved by
                    // setCurrentPage, or null when none was given.
                    onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), mPendingCurrentPageGesture);
                    mPendingCurrentPageGesture = null;
                }
            }
        });
    }

    /**
     * Tells the view showing the current spread that it appeared at the current page; skipped
     * while a request from before the first layout is still pending.
     */
    public void onAppear() {
        if (mPendingCurrentPage == null) {
            for (View view : mSpreadPager.getExistingViews()) {
                if (!(view instanceof SpreadView))
                    continue;

                SpreadView spreadView = (SpreadView)view;
                if (spreadView.getSpread() == mCurrentPage.getSpread())
                    spreadView.didAppearAt(mCurrentPage.getPage());
            }
        }
    }

    /**
     * Calls didDisappear(true) on every existing SpreadView, current or not; other children of the
     * pager are skipped.
     */
    public void onStop() {
        for (View view : mSpreadPager.getExistingViews()) {
            if (!(view instanceof SpreadView))
                continue;

            SpreadView spreadView = (SpreadView)view;
            spreadView.didDisappear(true);
        }
    }

    /**
     * Disposes every existing SpreadView among the pager's children.
     */
    public void onDestroy() {
        for (View view : mSpreadPager.getExistingViews()) {
            if (!(view instanceof SpreadView))
                continue;

            SpreadView spreadView = (SpreadView)view;
            spreadView.dispose();
        }
    }

    /**
     * Uses the device orientation if the issue supports it, otherwise portrait if supported, else
     * landscape. Example: a landscape device and a portrait-only issue without spread layout get
     * INVALID from getIssueOrientation, so PORTRAIT is returned.
     */
    public static Orientation orientationForIssue(
            final Display display,
            final Configuration config,
            final IssueViewModel issue ) {
        int deviceOrientation = getDeviceOrientation(display, config);
        Orientation issueOrientation = getIssueOrientation(issue, deviceOrientation);
        return (issueOrientation == Orientation.INVALID) ? getAnyOrientation(issue) : issueOrientation;
    }

    /**
     * Uses the configuration's orientation, and compares the display's width and height only when
     * the configuration leaves it undefined.
     */
    private static int getDeviceOrientation(final Display display, final Configuration config) {
        int deviceOrientation = config.orientation;
        if (deviceOrientation == Configuration.ORIENTATION_UNDEFINED)
            deviceOrientation = getDeviceOrientationFromDisplay(display);

        return deviceOrientation;
    }

    /**
     * A display wider than tall counts as landscape; a square one counts as portrait.
     */
    private static int getDeviceOrientationFromDisplay( final Display display ) {
        final Point point = new Point();
        display.getSize(point);
        if (point.x > point.y)
            return Configuration.ORIENTATION_LANDSCAPE;
        else
            return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns INVALID when neither branch matches. The second condition reads as (landscape device
     * and landscape supported) or (portrait supported and spread layout), so a portrait-capable
     * spread-layout issue gets LANDSCAPE on a non-portrait device even without landscape support.
     */
    private static Orientation getIssueOrientation(
            final IssueViewModel issue, final int deviceOrientation ) {
        Orientation orientation = Orientation.INVALID;
        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT && issue.supportsPortrait())
            orientation = Orientation.PORTRAIT;
        else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE && issue.supportsLandscape()
                || (issue.supportsPortrait() && issue.usesSpreadLayout()))
            orientation = Orientation.LANDSCAPE;
        return orientation;
    }

    /**
     * Prefers portrait; falls back to landscape without checking landscape support.
     */
    private static Orientation getAnyOrientation( final IssueViewModel issue ) {
        return issue.supportsPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
    }

    /**
     * Commits the pending orientation and passes it to the RuleEngine; runs for the first
     * orientation and from onSizeChanged once the pager shape matches.
     */
    private void updateOrientation() {
        mOrientation = mPendingOrientation;
        mRuleEngine.setCurrentOrientation(mOrientation);
    }

    /**
     * Before the first layout, gives the requested page or, if none was requested, the issue's
     * first page; afterwards the resolved current page.
     */
    public PageViewModel getCurrentPage() {
        if (mFirstLayout && mPendingCurrentPage != null)
            return mPendingCurrentPage;

        if (mFirstLayout)
            return mIssue.getPage(0);

        return mCurrentPage;
    }

    public void setCurrentPage(final PageViewModel page, final String gesture) {
        // Zooming ends first, which restores any removed stop so stop indices map straight to
        // pages again.
        endZooming();

        // Before the first layout, keep the page and gesture until the pager has been laid out.
        if (mFirstLayout) {
            mPendingCurrentPage = page;
            mPendingCurrentPageGesture = gesture;
        } else {
            // Skip when the page doesn't change.
            if (mCurrentPage != page) {
                // If the orientation is still pending, setPagerPage only records the page and the
                // pager stays where it is.
                setPagerPage(page);
                // Reads the stop back from the pager so the page is resolved the same way as after
                // a swipe, reported with the caller's gesture.
                onMoveToPageStop(mSpreadPager.getCurrentStopPoint(), gesture);
            }
        }
    }

    /**
     * Follows the page nearest the centre while a zoomed spread is panned, reporting a "pan"
     * navigation when it differs from mCurrentPage and then making it current. Views and the
     * RuleEngine are not updated here.
     */
    public void onPan(ZoomView zoomView) {
        PageViewModel pageView = ((SpreadView)zoomView).getCentermostPageView().getPage();
        if (pageView != null && mCurrentPage != pageView)
            mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(
                    mActivity.get(), null,
                    pageView.getIndexInIssue(), pageView.getContentIndexInIssue(),
                    pageView.getIssue().pageCount(),
                    pageView.getGuid(), pageView.getTitle(), pageView.getKicker(),
                    pageView.getAnalyticsID(), "pan", AnalyticsUtils.getAnalyticsOrientation(mOrientation));
        else if (pageView == null)
            Log.warn("Page is null.");
        // A null page leaves mCurrentPage unchanged after the warning.
        if (pageView != null)
            mCurrentPage = pageView;
    }

    /**
     * Records a requested orientation; the layout keeps the old one until onSizeChanged sees a
     * pager of matching shape, except that the first valid orientation is applied at once.
     * Repeating the pending value does nothing.
     */
    public void onOrientationChange(Orientation orientation) {
        if (mIssue == null) {
            throw new IllegalStateException("Must have issue");
        }

        if (!orientation.isValid()) {
            throw new IllegalArgumentException("Invalid orientation");
        }

        if (mPendingOrientation == orientation) {
            return;
        }

        mPendingOrientation = orientation;

        // Apply immediately when no orientation has been set yet.
        if (mOrientation == Orientation.INVALID) {
            updateOrientation();
        }

        // End any zooming immediately.
        endZooming();
    }

    /**
     * Scroll progress is not used; pages are resolved when scrolling finishes.
     */
    public void onPageScrolled(ViewPager pager, int position, int positionOffset) { }

    /**
     * Only forwards to the listener; the current page itself is resolved in onScrollingFinished.
     */
    public void onPageSelected(ViewPager unused, int unused1) {
        mPageChangeListener.onPageChanged();
    }

    public void onPageScrollStateChanged(ViewPager unused, int unused1) { }

    /**
     * In one-page portrait mode the stop index is the page index; otherwise it is a spread index
     * and the spread's first page is used. Callers must already have shifted the index past a
     * removed zoom stop.
     */
    private PageViewModel getPageAtStopIndex(int stopIndex) {
        if (useOnePagePortraitMode()) {
            return mIssue.getPage(stopIndex);
        } else
            return mIssue.getSpread(stopIndex).getFirstPage();
    }

    /**
     * A higher stop than before counts as a left swipe and a lower one as a right swipe; e.g.
     * going from stop 3 to stop 4 reports "leftswipe".
     */
    public void onScrollingFinished(ViewPager pager, int stopIndex) {
        if (mLastStopIndex == stopIndex)
            return; // Same stop as before, ignore.

        String gesture = (mLastStopIndex < stopIndex) ? "leftswipe" : "rightswipe";
        mLastStopIndex = stopIndex;
        onMoveToPageStop(stopIndex, gesture);
    }

    /**
     * Resolves a settled stop into mCurrentPage, ends zooming when the page changed, updates the
     * existing spread views and the RuleEngine's visible pages, and on a change reports each
     * visible non-ad page to analytics. Ignored while zoom or size handling move the pager.
     */
    private void onMoveToPageStop(int stopIndex, String gesture) {
        if (mManagingZoom || mInOnSizeChanged)
            return;

        Log.info("onMoveToPageStop " + stopIndex);

        // A removed stop or a zoomed portrait spread may exist only while a spread view is zoomed.
        if (mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)) {
            Log.error("Illegal state \"mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)\", mBeforeZoomStopIndex "
                    + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedSpreadView == null && (mBeforeZoomStopIndex != -1 || mCurrentZoomedPortraitSpread != null)");
        }

        // A zoomed portrait spread must always have its starting stop recorded.
        if (mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1) {
            Log.error("Illegal state \"mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1\", mBeforeZoomStopIndex "
                    + mBeforeZoomStopIndex + ", mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            throw new IllegalStateException("mCurrentZoomedPortraitSpread != null && mBeforeZoomStopIndex == -1");
        }

        // Example: a zoom that began at stop 4 on page 4 leaves stops 4 and up mapping to pages 5
        // and up, so stop 3 resolves to page 3, a page of the zoomed spread.
        if (mBeforeZoomStopIndex != -1 && stopIndex >= mBeforeZoomStopIndex)
            stopIndex++; // Account for the stop removed while the spread is zoomed.

        PageViewModel currentPage = getPageAtStopIndex(stopIndex);
        // Landing on the zoomed spread while already on it keeps mCurrentPage, which panning may
        // have moved to the spread's other page.
        if (currentPage.getSpread() == mCurrentZoomedPortraitSpread
            && mCurrentPage.getSpread() == mCurrentZoomedPortraitSpread)
            return; // Both pages belong to the zoomed portrait spread; nothing changes.

        boolean pageChanged = (mCurrentPage != currentPage);
        mCurrentPage = currentPage;
        Log.info(".     onMoveToPageStop new currentPage " + mCurrentPage + ", spreadIndex=" + mCurrentPage.getSpread().getIndexInIssue());

        // Done after mCurrentPage is set, because endZoomingOnePagePortraitMode positions the
        // pager from mCurrentPage's index.
        if (pageChanged) {
            endZooming();
        }

        // Each existing SpreadView gets didAppearAt if it shows the current spread and
        // didDisappear otherwise.
        for (final View view : mSpreadPager.getExistingViews()) {
            if (!(view instanceof SpreadView))
                continue;

            SpreadView spreadView = (SpreadView)view;
            if (spreadView.getSpread() == mCurrentPage.getSpread())
                spreadView.didAppearAt(mCurrentPage.getPage());
            else
                spreadView.didDisappear();
        }

        SpreadViewModel currentSpread = currentPage.getSpread();
        int[] visiblePages;
        // Just the current page in one-page portrait mode or for a one-page spread, otherwise the
        // spread's first and last page, e.g. [5, 6] for a spread of pages 5 and 6.
        if (useOnePagePortraitMode() || currentSpread.getPageCount() == 1) {
            visiblePages = new int[]{ currentPage.getIndexInIssue() };
        } else {
            PageViewModel firstPage = currentSpread.getFirstPage();
            PageViewModel lastPage = currentSpread.getLastPage();
            visiblePages = new int[]{ firstPage.getIndexInIssue(), lastPage.getIndexInIssue() };
        }
        mRuleEngine.setVisiblePages(visiblePages);

        if (pageChanged) {
            // Indices are issue page indices; ad pages are not reported.
            for (int index : visiblePages) {
                PageViewModel notifyPage = mIssue.getPage(index);
                if (!notifyPage.isAdPage()) {
                    mIssuePresentationInfo.getAnalyticsListener().onNavigatedToPage(
                            mActivity.get(), null,
                            index,
                            notifyPage.getContentIndexInIssue(),
                            notifyPage.getIssue().pageCount(),
                            notifyPage.getGuid(), notifyPage.getTitle(),
                            notifyPage.getKicker(), notifyPage.getAnalyticsID(), gesture,
                            AnalyticsUtils.getAnalyticsOrientation(mOrientation));
                }
            }
        }
    }

    @Override
    public void notifyScrollStopsChanged() {
        // The cache is cleared before the superclass recalculates stops, so any offsets it reads
        // are rebuilt with the current stop count and widths.
        mStopOffsets = null;
        super.notifyScrollStopsChanged();
    }

    @Override
    public boolean canBeginZooming(final ZoomView zoomView) {
        // A zoom may begin only while the pager is neither being dragged nor scrolling.
        return !mSpreadPager.isDraggingOrScrolling();
    }

    @Override
    public void onZoomingBegan(final ZoomView zoomView) {
        // Any zoom state still active refuses the new zoom: the current zoom is ended and an error
        // logged.
        if (mCurrentZoomedSpreadView != null) {
            endZooming();
            Log.error("Can't start zooming while has currently zoomed spreadView.");
            return;
        }

        if (mCurrentZoomedPortraitSpread != null) {
            endZooming();
            Log.error("Can't start zooming while has currently zoomed spread.");
            return;
        }

        if (mStartingZoomingSpreadView != null) {
            endZooming();
            Log.error("Can't be start zooming while is waiting for zooming start for previous spread view.");
            return;
        }

        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingBegan for spread " + spreadView.getSpread());
        Log.debug("-     mCurrentPage " + mCurrentPage);
        Log.debug("-     currentScrollStop " + mSpreadPager.getCurrentStopPoint());

        // startZooming throws on this mismatch, so the zoom is refused here and a breadcrumb
        // recorded instead.
        if (useOnePagePortraitMode() && mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
            endZooming();
            RichieErrorReporting.INSTANCE.addBreadcrumb(
                "StopPoint (" + mSpreadPager.getCurrentStopPoint() + ") vs "
                + "currentPage (" + mCurrentPage.getIndexInIssue() + ") mismatch"
            );
            return;
        }

        // The zooming view must show the current page's spread; otherwise this throws.
        if (mCurrentPage.getSpread() != spreadView.getSpread())
            throw new IllegalStateException("Current page's spread doesn't match zooming spreadView.");

        startZooming(spreadView);
    }

    /**
     * Marks the view as zoomed; in one-page portrait mode with a multi-page spread it also shrinks
     * the spread to one pager width and removes one stop, keeping the content under the pager
     * centre in place.
     */
    private void startZooming(SpreadView spreadView) {
        if (mCurrentZoomedSpreadView != null)
            Log.error("mCurrentZoomedSpreadView is not null '" + mCurrentZoomedSpreadView + "'.");

        mManagingZoom = true;
        mCurrentZoomedSpreadView = spreadView;
        Log.debug("Start zooming SpreadView: " + mCurrentZoomedSpreadView);

        if (useOnePagePortraitMode() && spreadView.getSpread().getPageCount() > 1) {
            if (mCurrentPage.getIndexInIssue() != mSpreadPager.getCurrentStopPoint()) {
                Log.error("Current stopPoint " + mSpreadPager.getCurrentStopPoint() + " doesn't match current page " + mCurrentPage + ".");
                throw new IllegalStateException("Current stopPoint doesn't match current page.");
            }

            mCurrentZoomedPortraitSpread = spreadView.getSpread();

            // Pan so that zoomingStarted point stays in same place.
            PointF startZoomPoint = new PointF();
            // The pager centre is mapped into spreadView coordinates and then into content
            // coordinates before the layout changes.
            PointF viewCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);
            if (!convertPointFromAncestorViewToChildView(viewCenter, spreadView, mSpreadPager, startZoomPoint))
                Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + viewCenter + " in mSpreadPager '" + mSpreadPager + "'.");

            spreadView.debugPrintStuff();
            PointF startZoomPointContent = spreadView.getContentPoint(startZoomPoint.x, startZoomPoint.y);

            int currentStopPoint = mSpreadPager.getCurrentStopPoint();
            // Recorded before widths and stops are rebuilt, because getPageStopCount and
            // precalcPageStopOffsets read the zoom fields.
            mBeforeZoomStopIndex = currentStopPoint;
            mStopOffsets = null; // Don't reference this anymore.
            // The spread's width drops from two pager widths to one, then the stops are rebuilt
            // with one fewer.
            notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());

            notifyScrollStopsChanged();

            // The setCurrentStopPoint() call triggers UI code,
            // so our offset handling needs to be ready when it's called.
            int newBeforeZoomStopIndex = currentStopPoint;
            // A zoom started on the right page moves back one stop to the spread's remaining stop;
            // e.g. right page 4 at stop 4 gives stop 3, which now sits at the start of the
            // shrunken spread.
            if (mCurrentPage.getSpread().getPageCount() > 1) {
                if (mCurrentPage.getSpread().getRightPage() == mCurrentPage)
                    newBeforeZoomStopIndex--;
            }

            mSpreadPager.setCurrentStopPoint(newBeforeZoomStopIndex);

            // Re-centres the content point that was under the pager centre before the layout
            // shift.
            spreadView.panContentPointToCenter(startZoomPointContent.x, startZoomPointContent.y);
        }

        mManagingZoom = false;
    }

    @Override
    public void onZoomed(final ZoomView zoomView, double change) {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomed " + spreadView + " to " + change + ", mManagingZoom " + mManagingZoom);

        if (mManagingZoom)
            return;

        // A different view zooming while one awaits its first zoom ends the current zoom and
        // throws.
        if (mStartingZoomingSpreadView != null && mStartingZoomingSpreadView != spreadView) {
            endZooming();
            throw new IllegalStateException("Can't be zooming other spreadViews than the one that just began zooming.");
        }

        if (mStartingZoomingSpreadView != null) {
            // This is the first time we get called.
            mStartingZoomingSpreadView = null;
            startZooming(spreadView);
        }
    }

    @Override
    public void onZoomingWillEnd(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingWillEnd for spread " + spreadView.getSpread());

        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }
    }

    @Override
    public void onZoomingEnded(ZoomView zoomView) {
        SpreadView spreadView = (SpreadView)zoomView;
        Log.debug("onZoomingEnded for spread " + spreadView.getSpread());

        // While mManagingZoom is set, an end event for the zoomed view is ignored, because
        // endZooming throws if entered with that flag set.
        if (mManagingZoom) {
            if (mCurrentZoomedSpreadView == zoomView) {
                return;
            }
        }

        endZooming(spreadView);
    }

    /**
     * Walks up the parents of the child to find the ancestor; returns false and leaves targetOut
     * unchanged if it is not found. Otherwise it adds the ancestor's scroll, then removes each
     * view's position and scroll and divides by its scale, from the outermost view down to the
     * child. Example: (540, 960) in a pager scrolled by 2160, through a direct child at x 2160
     * with scale 2, gives ((2700 - 2160) / 2, 960 / 2) = (270, 480).
     */
    private static boolean convertPointFromAncestorViewToChildView(PointF pointInAncestorCoordinates, View childView, View mAncestorView, PointF targetOut) {
        ArrayList<View> viewChain = new ArrayList<View>();

        // Collect the chain of views from the child up to, but not including, the ancestor.
        View viewIt = (View)childView.getParent();
        viewChain.add(childView);
        boolean found = false;
        while (viewIt != null) {
            if (viewIt == mAncestorView) {
                targetOut.x = pointInAncestorCoordinates.x + mAncestorView.getScrollX();
                targetOut.y = pointInAncestorCoordinates.y + mAncestorView.getScrollY();
                found = true;
                break;
            }

            viewChain.add(viewIt);
            viewIt = (View)viewIt.getParent();
        }

        if (!found) {
            return false;
        }

        for (int i = viewChain.size() - 1; i >= 0; i--) {
            View changeView = viewChain.get(i);
            targetOut.x = (targetOut.x - changeView.getX() - changeView.getScrollX()) / changeView.getScaleX();
            targetOut.y = (targetOut.y - changeView.getY() - changeView.getScrollY()) / changeView.getScaleY();
        }

        return true;
    }

    /**
     * Does nothing when no view is zoomed.
     */
    private void endZooming() {
        if (mCurrentZoomedSpreadView != null)
            endZooming(mCurrentZoomedSpreadView);
    }

    /**
     * Resets the view's zoom, undoes any portrait spread zoom and clears the zoomed view, all with
     * mManagingZoom set. Throws if entered while that flag is already set; a view other than the
     * zoomed one is logged and ignored.
     */
    private void endZooming(SpreadView spreadView) {
        if (mManagingZoom) {
            Log.error("Invalid internal state: mManagingZoom == true in endZooming.");
            throw new IllegalStateException("Invalid internal state");
        }

        if (spreadView != mCurrentZoomedSpreadView) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedSpreadView + "'.");
            return;
        }

        mManagingZoom = true;
        Log.debug("Ending zooming for spreadView " + spreadView);
        Log.debug(".    currentStopPoint " + mSpreadPager.getCurrentStopPoint());
        Log.debug(".    mCurrentPage " + mCurrentPage);
        Log.debug(".    mBeforeZoomStopIndex " + mBeforeZoomStopIndex);

        spreadView.resetZoom();

        if (mCurrentZoomedPortraitSpread != null) {
            endZoomingOnePagePortraitMode(spreadView);
        }

        mCurrentZoomedSpreadView = null;
        mManagingZoom = false;
    }

    /**
     * Undoes the portrait spread zoom by restoring the spread's two-page width and the removed
     * stop, then moving to mCurrentPage's stop. Both callers check mCurrentZoomedPortraitSpread
     * first, and this method clears it, so it runs once per zoom.
     */
    private void endZoomingOnePagePortraitMode(SpreadView spreadView) {
        Log.debug("endZoomingOnePagePortraitMode " + spreadView);

        if (spreadView.getSpread() != mCurrentZoomedPortraitSpread) {
            Log.error("Ending zooming SpreadView doesn't match: spreadView '" + spreadView + "' spread '" + spreadView.getSpread() + "', mCurrentZoomedPortraitSpread '" + mCurrentZoomedPortraitSpread + "'.");
            return;
        }

        // Only two-page spreads may have a portrait zoom; other counts throw.
        if (mCurrentZoomedPortraitSpread.getPageCount() != 2) {
            Log.error("Ending portrait spread mode zooming for spread that doesn't have two pages " + mCurrentZoomedPortraitSpread);
            throw new IllegalStateException("Ending portrait spread mode zooming for spread that doesn't have two pages.");
        }

        // Once the stop is restored, stop index equals page index again.
        int wantedPageStopIndex = mCurrentPage.getIndexInIssue();

        // Cleared before widths and stops are rebuilt, so the spread is measured at full width
        // with no removed stop.
        mCurrentZoomedPortraitSpread = null;
        mBeforeZoomStopIndex = -1;
        mStopOffsets = null; // Don't reference this anymore.

        // Pan so that viewCenter point stays in same place.
        PointF targetCenter = new PointF();
        PointF viewCenter = new PointF(mSpreadPager.getWidth() / 2, mSpreadPager.getHeight() / 2);
        if (!convertPointFromAncestorViewToChildView(viewCenter, spreadView, mSpreadPager, targetCenter))
            Log.warn("Couldn't get targetCenter in spreadView '" + spreadView + "' from viewCenter " + viewCenter + " in mSpreadPager '" + mSpreadPager + "'.");

        // Content point at the pager centre, moved left by half the pager width in content units
        // (centre divided by the current zoom); used only when the current page is the right page.
        PointF centerContent = spreadView.getContentPoint(targetCenter.x, targetCenter.y);
        centerContent.x -= viewCenter.x / spreadView.getCurrentZoom();

        notifyPageWidthChanged(spreadView.getSpread().getIndexInIssue());

        notifyScrollStopsChanged();

        // Moves to the current page's stop, and requestLayout lets the spread view take its
        // restored width.
        mSpreadPager.setCurrentStopPoint(wantedPageStopIndex);
        spreadView.requestLayout();

        if (mCurrentPage.getSpread().getRightPage() == mCurrentPage) {
            spreadView.panContentPointToCenter(centerContent.x, centerContent.y);
        }
    }

    private boolean shouldForceOnePageLayout (final SpreadViewModel spread) {
        // Only single page spreads ever want to be forced into one-page layout.
        return useOnePagePortraitMode() && (spread.getPageCount() == 1);
    }

    /**
     * Passes the layout mode and the committed orientation to a fragment; used for new fragments
     * and for existing ones after a size change.
     */
    private void updateSpreadFragment(final SpreadViewModel spread, final SpreadFragment spreadFragment) {
        spreadFragment.setForceOnePageLayout(shouldForceOnePageLayout(spread));
        spreadFragment.setOrientation(mOrientation);
    }

    @Override
    public Fragment getItem(final int position) {
        SpreadViewModel spread = mIssue.getSpread(position);
        SpreadFragment fragment = SpreadFragment.newInstance(
            position,
            mIssuePresentationInfo.getIdentifier(),
            mEnableCrosswords);
        fragment.setZoomViewListener(this);
        updateSpreadFragment(spread, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        SpreadFragment spreadFragment = (SpreadFragment)object;
        spreadFragment.recycle();

        SpreadFragment stored = (SpreadFragment)super.getFragment(position);
        if (stored != spreadFragment) {
            Log.warn("Internal state mismatch for index " + position + ", stored " + stored + ", but got back " + spreadFragment);
        }

        super.destroyItem(container, position, object);
    }

    @Override
    public int getPageCount() {
        return mIssue.spreadCount();
    }

    @Override
    public int getPageWidth(final int position) {
        int width;
        if (useOnePagePortraitMode()) {
            SpreadViewModel spread = mIssue.getSpread(position);
            if (spread == mCurrentZoomedPortraitSpread) {
                width = getSpreadPagerWidth();
            } else {
                width = spread.getPageCount() * getSpreadPagerWidth();
            }
        } else {
            width = getSpreadPagerWidth();
        }
        return width;
    }

    @Override
    public int getPageStopCount() {
        int count = useOnePagePortraitMode() ? mIssue.pageCount() : mIssue.spreadCount();
        if (mCurrentZoomedPortraitSpread != null) {
            count--;
        }
        return count;
    }

    /**
     * True for a spread-layout issue shown in portrait; throws until a valid orientation is
     * committed, so every width and stop computation needs one.
     */
    private boolean useOnePagePortraitMode() {
        if (!mOrientation.isValid()) {
            throw new IllegalStateException("Invalid orientation");
        }

        return mIssue.usesSpreadLayout() && mOrientation == Orientation.PORTRAIT;
    }

    private int getSpreadPagerWidth() {
        // Throws while the client width is not positive, e.g. before the pager has been measured.
        int width = mSpreadPager.getClientWidth();
        if (width <= 0) {
            throw new IllegalStateException("Invalid mSpreadPager width");
        }
        return width;
    }

    /*
     * The offsets assume mSpreadPager.getWidth() is equal on every page.
     * */
    @Override
    public int getPageStopPointOffset(final int pageStopIndex) {
        // Computed lazily and cached until notifyScrollStopsChanged, startZooming or
        // endZoomingOnePagePortraitMode clears the cache; an index outside the stop count throws
        // ArrayIndexOutOfBoundsException.
        if (mStopOffsets == null) {
            precalcPageStopOffsets();
        }
        return mStopOffsets[pageStopIndex];
    }

    /**
     * In one-page portrait mode, each stop lies one client width after the previous one. The page
     * margin is added after each spread's last page and after the zoomed spread's stop, and
     * indices at or past mBeforeZoomStopIndex map one page on. Example: width 1080 and margin 20,
     * with a one-page cover and then a spread of pages 1 and 2, give offsets 0, 1100 and 2180.
     */
    private void precalcPageStopOffsets() {
        int count = getPageStopCount();
        mStopOffsets = new int[count];

        if (useOnePagePortraitMode()) {
            int itOffset = 0;
            int width = getSpreadPagerWidth();
            int index;
            for (int i = 0; i < count; i++) {
                index = i;
                boolean activeZoomingSpread = false;
                if (mBeforeZoomStopIndex != -1 && index >= mBeforeZoomStopIndex) {
                    index++;
                    activeZoomingSpread = true;
                }

                PageViewModel page = mIssue.getPage(index);
                SpreadViewModel spread = page.getSpread();
                mStopOffsets[i] = itOffset;

                itOffset += width;
                if (page == spread.getLastPage() || spread == mCurrentZoomedPortraitSpread) {
                    itOffset += mSpreadPager.getPageMargin();
                }
            }
        } else {
            // Spread mode places stop i at i times the full pager width plus margin, while the
            // portrait branch uses the client width.
            int width = mSpreadPager.getWidth() + mSpreadPager.getPageMargin();
            for (int i = 0; i < count; i++) {
                mStopOffsets[i] = width * i;
            }
        }
    }

    /**
     * Marks the next global layout as a first layout again, so page requests wait until the pager
     * is back in a window and laid out.
     */
    public void viewRemovedFromWindow() {
        mFirstLayout = true;
    }

    /*
     * Orientation / size changing related methods
     * */
    public void onSizeChanged(ViewPager pager, int width, int height) {
        // Commits the pending orientation only once the pager's shape matches it (portrait not
        // wider than tall, landscape not taller than wide); it then rebuilds stops and widths,
        // updates the fragments and repositions the current page.
        if (mPendingOrientation == Orientation.PORTRAIT && mSpreadPager.getWidth() > mSpreadPager.getHeight()
                || mPendingOrientation == Orientation.LANDSCAPE && mSpreadPager.getWidth() < mSpreadPager.getHeight())
            return; // Size doesn't match the pending orientation yet; wait for a matching one.

        boolean orientationChanged = (mOrientation != mPendingOrientation);

        updateOrientation();

        Log.debug("SectionsPagerAdapter onSizeChanged (" + width + ", " + height + "), orientation " + mOrientation);
        Log.debug("......getSpreadPagerWidth = " + getSpreadPagerWidth());
        Log.debug("......mSpreadPager.layoutParams " + mSpreadPager.getLayoutParams());

        if (mOrientation == Orientation.PORTRAIT) {
            if (mSpreadPager.getWidth() > mSpreadPager.getHeight())
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
        }
        else {
            if (mSpreadPager.getWidth() < mSpreadPager.getHeight())
                throw new IllegalStateException("SpreadPager has invalid aspect ratio " + mSpreadPager);
        }

        // Offsets and stops are rebuilt for the new size before the pager is repositioned.
        precalcPageStopOffsets();
        notifyScrollStopsChanged(); // Recalcs stopLocations.
        // After an orientation change the current page's stop differs: it is a page index in
        // one-page portrait mode and a spread index otherwise.
        if (orientationChanged && mCurrentPage != null)
            setPagerPage(mCurrentPage);
        notifyPageWidthsChanged();
        // Existing fragments get the new layout mode and orientation; positions without a live
        // fragment are skipped.
        for (int index = 0; index < getFragmentCount(); index++) {
            SpreadFragment spreadFragment = (SpreadFragment)super.getFragment(index);
            if (spreadFragment != null)
                updateSpreadFragment(spreadFragment.getSpread(), spreadFragment);
        }

        // Reapplies the current page with mInOnSizeChanged set, so the move is not reported as
        // navigation; a nested call throws.
        if (mCurrentPage != null) {
            if (mInOnSizeChanged) {
                throw new IllegalStateException("Is already in onSizeChanged.");
            }

            mInOnSizeChanged = true;
            setPagerPage(mCurrentPage);
            mInOnSizeChanged = false;
        }
    }

    private void setPagerPage(PageViewModel page) {
        // While an orientation is still pending, only records the page in mPendingCurrentPage.
        if (mPendingOrientation != mOrientation) {
            mPendingCurrentPage = page;
            return;
        }

        // The target stop is the page index in one-page portrait mode and the spread index
        // otherwise.
        if (useOnePagePortraitMode()) {
            mSpreadPager.setCurrentStopPoint(page.getIndexInIssue());
        } else {
            mSpreadPager.setCurrentStopPoint(page.getSpread().getIndexInIssue());
        }
    }
}
