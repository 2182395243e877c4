/*
 * Lays out the adapter's fragment pages in one horizontal strip and moves through the strip by
 * changing its own scroll offset. The adapter supplies page widths and stop offsets. populate()
 * keeps ItemInfo records for the pages in the visible range widened by the offscreen limit, has
 * the adapter create and destroy fragments for them, and commits once per pass. Touches become
 * drags that set the scroll position directly; on release a Scroller animates to the chosen stop,
 * stepped from computeScroll(). Adapter observer callbacks keep the current stop and the page
 * layout in line with adapter changes.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Horizontally swiped pages given by a {@link FragmentStatePagerAdapter}. The pages are laid out
 * side by side, each as wide as the adapter says, with a margin between them. A swipe settles on
 * one of the adapter's page stops; fragments are kept for the pages near the visible ones.
 */
public class ViewPager extends ViewGroup {

    /**
     * position in onPageSelected and stopIndex in onScrollingFinished are stop indexes; position
     * in onPageScrolled is a page index, with a pixel offset into that page.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(ViewPager pager, int position, int positionOffset);

        void onPageSelected(ViewPager pager, int position);

        void onPageScrollStateChanged(ViewPager pager, int state);

        void onScrollingFinished(ViewPager pager, int stopIndex);

        void onSizeChanged(ViewPager pager, int width, int height);
    }

    /**
     * Reported through onPageScrollStateChanged, and only when the state actually changes.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Upper bound of a settle animation, in milliseconds.
     */
    private static final int MAX_SETTLE_DURATION = 600;

    /**
     * Ties a page index to the object the adapter returned for it.
     */
    private static class ItemInfo {
        int position;
        Object object;
    }

    @Nullable private FragmentStatePagerAdapter mAdapter;
    @Nullable private OnPageChangeListener mOnPageChangeListener;
    /**
     * Pages that currently have an object, in creation order rather than page order.
     */
    private final ArrayList<ItemInfo> mItems = new ArrayList<>();
    /**
     * Layout-related notifications repopulate and relayout; stop-related ones keep mCurrentStop
     * pointing at a valid stop.
     */
    private final PagerAdapterObserver mObserver = new PagerAdapterObserver() {
        @Override
        public void onChanged() {
            pageLayoutChanged();
        }

        @Override
        public void onInvalidated() {
            pageLayoutChanged();
        }

        @Override
        public void onPageWidthChanged(int pageIndex) {
            pageLayoutChanged();
        }

        @Override
        public void onPageWidthsChanged() {
            pageLayoutChanged();
        }

        @Override
        public void onRemovedPageStopAtIndex(int i) {
            // Removing a stop before the current one shifts the indexes down, and decrementing
            // keeps the same stop selected. Example: with current stop 3, removing stop 1 makes it
            // 2.
            if (i < mCurrentStop) {
                mCurrentStop--;
            }
        }

        @Override
        public void onScrollStopsChanged() {
            mCurrentStop = clampStop(mCurrentStop);
        }
    };

    /**
     * Pixels after each page, counted in pageLeft and pageIndexAt.
     */
    private int mPageMargin;
    /**
     * Pages kept on each side of the visible ones; never below one.
     */
    private int mOffscreenPageLimit = 1;
    /**
     * The settled stop. mTargetStop is where a running settle will land.
     */
    private int mCurrentStop;
    private int mTargetStop;
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Makes a nested populate call return at once while one is running.
     */
    private boolean mPopulating;

    private final Scroller mScroller;
    private final int mTouchSlop;
    private final int mMinimumFlingVelocity;
    private final int mMaximumFlingVelocity;
    @Nullable private VelocityTracker mVelocityTracker;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionX;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The decelerating interpolator makes a settle start fast and slow down at the end.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // A move has to pass this many pixels before it counts as a drag.
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMinimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    // Configuration

    public void setAdapter(@Nullable FragmentStatePagerAdapter adapter) {
        // The old adapter destroys and commits its pages before the new one takes over, and it
        // stops sending changes here.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(mObserver);
            for (ItemInfo item : mItems) {
                mAdapter.destroyItem(this, item.position, item.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        // A new adapter always starts at stop 0 and scroll 0.
        mCurrentStop = 0;
        mTargetStop = 0;
        mScroller.abortAnimation();
        setScrollState(SCROLL_STATE_IDLE);
        if (mAdapter != null) {
            scrollTo(0, 0);
            mAdapter.registerObserver(mObserver);
            populate();
        }
        requestLayout();
    }

    public void setOnPageChangeListener(@Nullable OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setPageMargin(int pageMargin) {
        mPageMargin = pageMargin;
        requestLayout();
    }

    public int getPageMargin() {
        return mPageMargin;
    }

    public void setOffscreenPageLimit(int limit) {
        // Zero or negative limits become 1.
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getClientWidth() {
        // Zero until the view has been measured, which holds off layout and population until then.
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public boolean isDraggingOrScrolling() {
        return mIsBeingDragged || mScrollState != SCROLL_STATE_IDLE;
    }

    /** The views of the pages that currently exist. */
    public ArrayList<View> getExistingViews() {
        // Children in child order, which need not be page order.
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    // Page stops

    public int getCurrentStopPoint() {
        return mCurrentStop;
    }

    /** Moves to the given page stop at once. */
    public void setCurrentStopPoint(int stopIndex) {
        // A running settle is dropped, and its target is replaced by the new stop.
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
        setScrollState(SCROLL_STATE_IDLE);
        int stop = clampStop(stopIndex);
        boolean changed = stop != mCurrentStop;
        mCurrentStop = stop;
        mTargetStop = stop;
        // Without a width the stop is only stored; onSizeChanged scrolls to it once the view has a
        // size.
        if (hasLayoutWidth()) {
            scrollTo(stopOffset(stop), 0);
            populate();
        }
        if (changed && mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageSelected(this, stop);
        }
    }

    private int clampStop(int stopIndex) {
        // Before there is a width only negative indexes are raised to 0, so a stop set early
        // survives until onSizeChanged clamps it against the stop count. Example with 5 stops and
        // a width: 7 gives 4 and -2 gives 0; with no stops the result is 0.
        if (mAdapter == null || !hasLayoutWidth()) {
            return Math.max(0, stopIndex);
        }
        return Math.max(0, Math.min(stopIndex, mAdapter.getPageStopCount() - 1));
    }

    private boolean hasLayoutWidth() {
        return mAdapter != null && getClientWidth() > 0;
    }

    private int stopOffset(int stopIndex) {
        // With no stops every offset is 0.
        if (mAdapter == null || mAdapter.getPageStopCount() == 0) {
            return 0;
        }
        return mAdapter.getPageStopPointOffset(clampStop(stopIndex));
    }

    /**
     * Drags cannot go past the last stop's offset.
     */
    private int maxScrollX() {
        if (mAdapter == null || mAdapter.getPageStopCount() == 0) {
            return 0;
        }
        return stopOffset(mAdapter.getPageStopCount() - 1);
    }

    // Pages

    private int pageLeft(int position) {
        // Sum of the widths and margins of all earlier pages. Example: widths 1000 and 800 with
        // margin 20 put page 2 at 1020 + 820 = 1840. The cost grows with position.
        int left = 0;
        for (int i = 0; i < position; i++) {
            left += mAdapter.getPageWidth(i) + mPageMargin;
        }
        return left;
    }

    /**
     * Each page owns the margin after it, so an x inside a margin belongs to the page before.
     * Example with widths 1000 and 800 and margin 20: x 1019 is page 0 and x 1020 is page 1.
     */
    private int pageIndexAt(int x) {
        int count = mAdapter.getPageCount();
        int left = 0;
        for (int i = 0; i < count; i++) {
            int right = left + mAdapter.getPageWidth(i) + mPageMargin;
            if (x < right) {
                return i;
            }
            left = right;
        }
        // Positions past the end map to the last page; with no pages the result is 0.
        return Math.max(0, count - 1);
    }

    @Nullable
    private ItemInfo itemForChild(View child) {
        for (ItemInfo item : mItems) {
            if (mAdapter.isViewFromObject(child, item.object)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Creates the fragments of the pages within the visible area and the offscreen limit around
     * it, and removes the others.
     */
    void populate() {
        // Skipped while a pass runs, before the view has a width, and when there are no pages.
        if (mPopulating || !hasLayoutWidth() || mAdapter.getPageCount() == 0) {
            return;
        }
        mPopulating = true;
        try {
            int scrollX = getScrollX();
            // The kept range is the pages under the left and right edges of the view, widened by
            // the offscreen limit and bounded by the page count.
            int first = Math.max(0, pageIndexAt(scrollX) - mOffscreenPageLimit);
            // Subtracting one from the right edge keeps a page that starts exactly at that edge
            // out of range. Example: four or more pages 1000 wide, no margin, width 1000, scroll
            // 1500 and limit 1 give visible pages 1 and 2, and a kept range of 0 to 3.
            int last = Math.min(mAdapter.getPageCount() - 1, pageIndexAt(scrollX + getClientWidth() - 1) + mOffscreenPageLimit);

            Iterator<ItemInfo> iterator = mItems.iterator();
            while (iterator.hasNext()) {
                ItemInfo item = iterator.next();
                // The last check drops items whose page no longer exists after the adapter shrank.
                if (item.position < first || item.position > last || item.position >= mAdapter.getPageCount()) {
                    mAdapter.destroyItem(this, item.position, item.object);
                    iterator.remove();
                }
            }

            for (int position = first; position <= last; position++) {
                boolean exists = false;
                for (ItemInfo item : mItems) {
                    if (item.position == position) {
                        exists = true;
                        break;
                    }
                }
                // Only pages without an item get a new object; existing ones are kept as they are.
                if (!exists) {
                    ItemInfo item = new ItemInfo();
                    item.position = position;
                    item.object = mAdapter.instantiateItem(this, position);
                    mItems.add(item);
                }
            }

            // One finishUpdate commits the removals and additions of this pass together.
            mAdapter.finishUpdate(this);
        } finally {
            mPopulating = false;
        }
    }

    private void pageLayoutChanged() {
        populate();
        requestLayout();
    }

    // Measuring and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        // Children get the pager's height without padding.
        int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        if (!hasLayoutWidth()) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            measurePage(getChildAt(i), childHeight);
        }
    }

    private void measurePage(View child, int height) {
        ItemInfo item = itemForChild(child);
        // A child with no item falls back to the full client width.
        int width = item != null ? mAdapter.getPageWidth(item.position) : getClientWidth();
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (mOnPageChangeListener != null) {
            // The listener hears the new size before the scroll position is adjusted to it.
            mOnPageChangeListener.onSizeChanged(this, width, height);
        }
        if (hasLayoutWidth()) {
            // The current stop is clamped against the stop count and shown again at its offset.
            mCurrentStop = clampStop(mCurrentStop);
            scrollTo(stopOffset(mCurrentStop), 0);
            populate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!hasLayoutWidth()) {
            return;
        }
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = itemForChild(child);
            if (item == null) {
                continue;
            }
            // If the adapter's width for the page differs from the measured one, the child is
            // measured again before placement.
            if (child.getMeasuredWidth() != mAdapter.getPageWidth(item.position) || child.getMeasuredHeight() != height) {
                measurePage(child, height);
            }
            // Pages sit at their offset in the strip, and scrolling the pager moves them all.
            int childLeft = getPaddingLeft() + pageLeft(item.position);
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (!hasLayoutWidth() || mAdapter.getPageCount() == 0) {
            return;
        }
        // Every scroll change repopulates, so pages are created and removed as the strip moves.
        populate();
        if (mOnPageChangeListener != null) {
            int position = pageIndexAt(left);
            // Example: pages 1000 wide, no margin and scroll 1500 report page 1 with offset 500.
            mOnPageChangeListener.onPageScrolled(this, position, left - pageLeft(position));
        }
    }

    // Scrolling

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(this, state);
        }
    }

    private void smoothScrollToStop(int stopIndex) {
        mTargetStop = clampStop(stopIndex);
        int dx = stopOffset(mTargetStop) - getScrollX();
        // A settle of zero distance finishes at once, so the listener still gets the finish
        // callbacks.
        if (dx == 0) {
            finishScrolling();
            return;
        }
        // Duration scales with distance against the client width and is held between 150 ms and
        // MAX_SETTLE_DURATION. Example with width 1000: dx 500 gives 300 ms, dx 100 gives 150 and
        // dx 2000 gives 600. max(1, …) keeps a zero width from dividing by zero.
        int duration = Math.min(MAX_SETTLE_DURATION, Math.max(150, Math.abs(dx) * MAX_SETTLE_DURATION / Math.max(1, getClientWidth())));
        mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
        setScrollState(SCROLL_STATE_SETTLING);
        // Asks for a frame so computeScroll runs and steps the animation.
        postInvalidateOnAnimation();
    }

    private void finishScrolling() {
        setScrollState(SCROLL_STATE_IDLE);
        boolean changed = mTargetStop != mCurrentStop;
        mCurrentStop = mTargetStop;
        if (mOnPageChangeListener != null) {
            if (changed) {
                mOnPageChangeListener.onPageSelected(this, mCurrentStop);
            }
            // onScrollingFinished comes after every settle, even one that lands on the stop it
            // started from.
            mOnPageChangeListener.onScrollingFinished(this, mCurrentStop);
        }
    }

    @Override
    public void computeScroll() {
        // Only a settle animates; drags set the scroll directly.
        if (mScrollState != SCROLL_STATE_SETTLING) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        } else {
            // When the animation ends, the scroll snaps exactly to the target offset before the
            // stop is committed.
            scrollTo(stopOffset(mTargetStop), 0);
            finishScrolling();
        }
    }

    // The stop that a drag released at the current scroll position settles on
    private int determineTargetStop(float velocity) {
        int count = mAdapter.getPageStopCount();
        int scrollX = getScrollX();
        // Velocity is in pixels per second. Above the minimum fling speed the swipe's direction
        // decides; otherwise the nearest stop wins.
        if (Math.abs(velocity) > mMinimumFlingVelocity) {
            // Negative velocity means the finger moved left, so the first stop past the current
            // scroll is taken. Example with stops at 0, 1000 and 2000 and scroll 1300: a left
            // fling gives stop 2, a right fling stop 1, and a slow release stop 1.
            if (velocity < 0) {
                for (int i = 0; i < count; i++) {
                    if (stopOffset(i) > scrollX) {
                        return i;
                    }
                }
                return count - 1;
            }
            // A rightward fling takes the last stop before the current scroll.
            for (int i = count - 1; i >= 0; i--) {
                if (stopOffset(i) < scrollX) {
                    return i;
                }
            }
            return 0;
        }
        int nearest = 0;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            int distance = Math.abs(stopOffset(i) - scrollX);
            // The strict comparison gives ties to the lower index.
            if (distance < nearestDistance) {
                nearest = i;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Whether a child under (x, y) can itself scroll by dx, in which case the drag is left to it.
     */
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            // Children are checked from last to first, with the point moved into each child's
            // coordinates.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        // The pager itself is not counted when checkV is false. A descendant is asked about -dx,
        // since a finger moving right by dx would scroll its content left.
        return checkV && v.canScrollHorizontally(-dx);
    }

    // Touch handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mAdapter == null || !hasLayoutWidth()) {
            return false;
        }
        int action = event.getActionMasked();
        // The end of a gesture clears both flags so the next one starts fresh.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            return false;
        }
        // Multi-touch gestures are not intercepted.
        if (event.getPointerCount() > 1) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = mInitialMotionX = event.getX();
                mInitialMotionY = event.getY();
                mIsUnableToDrag = false;
                // A touch during a settle stops the animation where it is and takes over as a
                // drag; mTargetStop keeps the old target until release.
                if (mScrollState == SCROLL_STATE_SETTLING) {
                    // Catch the settling page
                    mScroller.abortAnimation();
                    mIsBeingDragged = true;
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else {
                    mIsBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once the gesture is claimed or given up, later moves are not checked again.
                if (mIsBeingDragged || mIsUnableToDrag) {
                    break;
                }
                float dx = event.getX() - mInitialMotionX;
                float dy = event.getY() - mInitialMotionY;
                // A move counts as a drag only past the slop and when it is more horizontal than
                // vertical.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    // A child that can scroll this way gets the gesture for the rest of its
                    // length.
                    if (canScroll(this, false, (int) dx, (int) event.getX(), (int) event.getY())) {
                        mIsUnableToDrag = true;
                        break;
                    }
                    mIsBeingDragged = true;
                    mLastMotionX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                } else if (Math.abs(dy) > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                break;
            default:
                break;
        }
        // Intercepted moves feed the velocity tracker too, so a fling's speed includes them.
        trackVelocity(event);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no stops there is nowhere to settle, so touches pass on.
        if (mAdapter == null || !hasLayoutWidth() || mAdapter.getPageStopCount() == 0) {
            return false;
        }
        trackVelocity(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mLastMotionX = mInitialMotionX = event.getX();
                mInitialMotionY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged && Math.abs(event.getX() - mInitialMotionX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    // The drag starts from here, so the slop distance does not make the content
                    // jump.
                    mLastMotionX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                if (mIsBeingDragged) {
                    float deltaX = mLastMotionX - event.getX();
                    mLastMotionX = event.getX();
                    // A finger moving left raises scrollX, held between 0 and the last stop's
                    // offset. Example: scroll 1980, max 2000 and a 50-pixel move to the left give
                    // 2000.
                    int scrollX = (int) Math.max(0, Math.min(getScrollX() + deltaX, maxScrollX()));
                    scrollTo(scrollX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Units of 1000 give pixels per second, capped at the maximum fling speed. The
                    // tracker exists because every event went through trackVelocity above.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumFlingVelocity);
                    float velocity = mVelocityTracker.getXVelocity();
                    mIsBeingDragged = false;
                    smoothScrollToStop(determineTargetStop(velocity));
                }
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // A cancelled drag settles on the nearest stop, as if released without speed.
                    smoothScrollToStop(determineTargetStop(0));
                }
                recycleVelocityTracker();
                break;
            default:
                break;
        }
        // Returns true so the rest of the gesture keeps coming here.
        return true;
    }

    private void trackVelocity(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
    }

    /**
     * The tracker is released at the end of each gesture, and the next event obtains a fresh one.
     */
    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
