/*
 * Holds the zoom as a scale and a translation, and applies them through view properties, pivoted
 * at the origin, to the zoomed view and to each auxiliary view offset by its own position. Pinches
 * go through a ScaleGestureDetector that zooms around the focus point. Single-finger drags beyond
 * the touch slop pan only while zoomed, and double taps toggle between no zoom and a fixed zoom.
 * After each change the translation is clamped against the content rect and applied, and the
 * listener is told of the beginning, each zoom step, each pan, and the end. A zooming session
 * starts in beginZooming and ends only in resetZoom.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.util.ArrayList;

/**
 * A view that zooms and pans one child, the zoomed view, with pinch, drag and double tap gestures.
 * The zoomed view is drawn scaled by {@link #getCurrentScale()} and moved by the current
 * translation; at scale 1 it is shown as laid out. Auxiliary views (web and puzzle overlays) are
 * children positioned over the zoomed content that follow its transform on top of their own
 * original scale and position.
 */
public class ZoomView extends ViewGroup {

    /**
     * canBeginZooming can veto a pinch or double tap that would start a session; onZoomed receives
     * the ratio of new scale to old scale.
     */
    public interface ZoomViewListener {
        boolean canBeginZooming(ZoomView zoomView);

        void onZoomingBegan(ZoomView zoomView);

        void onZoomed(ZoomView zoomView, double change);

        void onZoomingWillEnd(ZoomView zoomView);

        void onZoomingEnded(ZoomView zoomView);

        void onPan(ZoomView zoomView);
    }

    /**
     * Scale a double tap zooms to, capped at mMaxZoom.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    @Nullable private View mZoomedView;
    @Nullable private ZoomViewListener mZoomViewListener;
    private final ArrayList<AuxiliaryView> mAuxiliaryViews = new ArrayList<>();
    /**
     * Content bounds in the zoomed view's unscaled coordinates; clampAxis scales them by mScale.
     */
    private final Rect mContentRect = new Rect();

    private float mScale = 1;
    private float mTranslateX;
    private float mTranslateY;
    /**
     * Both limits start at 1, so zooming stays disabled until a maximum above 1 is set.
     */
    private float mMinZoom = 1;
    private float mMaxZoom = 1;
    /**
     * Set by beginZooming and cleared only by resetZoom, so it can be true while the scale is
     * still 1 during a pinch.
     */
    private boolean mZooming;

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Distance a finger must move from its down point before a drag counts as panning.
     */
    private final int mTouchSlop;
    private boolean mScaling;
    private boolean mPanning;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mDownX;
    private float mDownY;

    public ZoomView(Context context) {
        super(context);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
                // Refuses the pinch when the maximum zoom does not exceed 1.
                if (mMaxZoom <= 1) {
                    return false;
                }
                // The listener is asked only when no session is active, so a new pinch during an
                // existing zoom needs no permission.
                if (!mZooming && mZoomViewListener != null && !mZoomViewListener.canBeginZooming(ZoomView.this)) {
                    return false;
                }
                mScaling = true;
                // Stops ancestors such as the pager from taking the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                beginZooming();
                return true;
            }

            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous event, so it is multiplied
                // onto the current scale.
                zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
                mScaling = false;
                // Ending a pinch at or below the minimum resets the zoom and ends the session;
                // otherwise the session stays open.
                if (mScale <= mMinZoom) {
                    resetZoom();
                }
            }
        });

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(@NonNull MotionEvent event) {
                ZoomView.this.onDoubleTap(event);
                return true;
            }
        });
    }

    // Zoomed content and its transform

    public void setZoomedView(View zoomedView) {
        mZoomedView = zoomedView;
        // Applies the current transform at once, so a replaced view takes the existing zoom.
        applyTransform();
    }

    public void setZoomViewListener(@Nullable ZoomViewListener zoomViewListener) {
        mZoomViewListener = zoomViewListener;
    }

    /**
     * The bounds of the content within the zoomed view, used to keep it on screen while panning.
     */
    public void setContentRect(Rect contentRect) {
        mContentRect.set(contentRect);
    }

    public float getContentOriginX() {
        return mContentRect.left;
    }

    public float getContentOriginY() {
        return mContentRect.top;
    }

    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        // Clamped to the current minimum, so setMinZoom must come first. For example, min 1 and a
        // requested max of 0.5 give max 1, which disables zooming.
        mMaxZoom = Math.max(maxZoom, mMinZoom);
    }

    public float getCurrentScale() {
        return mScale;
    }

    public float getCurrentZoom() {
        return mScale;
    }

    public float getCurrentTranslateX() {
        return mTranslateX;
    }

    public boolean isZoomed() {
        // Also true during a session whose scale has not yet risen above 1.
        return mZooming || mScale > 1;
    }

    /**
     * The point of the zoomed view's content shown at (x, y) of this view.
     */
    public PointF getContentPoint(float x, float y) {
        // Inverts screen = content * scale + translate. For example, scale 2, translation -100 and
        // x 300 give content x 200.
        return new PointF((x - mTranslateX) / mScale, (y - mTranslateY) / mScale);
    }

    /**
     * Pans so that the given content point is at the center of this view.
     */
    public void panContentPointToCenter(float x, float y) {
        mTranslateX = getWidth() / 2f - x * mScale;
        mTranslateY = getHeight() / 2f - y * mScale;
        // Clamping afterwards means a point near the content edge may end up off center.
        clampTranslation();
        applyTransform();
    }

    public void resetZoom() {
        // Returns early at identity with no session, so the listeners hear nothing.
        if (!mZooming && mScale == 1 && mTranslateX == 0 && mTranslateY == 0) {
            return;
        }
        boolean wasZooming = mZooming;
        // Order: the listener hears will-end, the state is reset and applied, then the
        // onZoomingEnded hook runs, then the listener hears ended.
        if (wasZooming && mZoomViewListener != null) {
            mZoomViewListener.onZoomingWillEnd(this);
        }
        mZooming = false;
        mScale = 1;
        mTranslateX = 0;
        mTranslateY = 0;
        applyTransform();
        if (wasZooming) {
            onZoomingEnded();
            if (mZoomViewListener != null) {
                mZoomViewListener.onZoomingEnded(this);
            }
        }
    }

    public void onDoubleTap(MotionEvent event) {
        // A double tap while zoomed, even in a session still at scale 1, resets instead of zooming
        // further.
        if (isZoomed()) {
            resetZoom();
            return;
        }
        if (mMaxZoom <= 1 || (mZoomViewListener != null && !mZoomViewListener.canBeginZooming(this))) {
            return;
        }
        beginZooming();
        // Zooms around the tapped point.
        zoomTo(Math.min(DOUBLE_TAP_ZOOM, mMaxZoom), event.getX(), event.getY());
    }

    /**
     * Applies the current transform to the zoomed view and the auxiliary views.
     */
    public void updateContentTransform() {
        applyTransform();
    }

    /** Called when zooming begins, before the listener is told. */
    public void onZoomingBegan() {
    }

    /** Called when the zoom has been reset, before the listener is told. */
    public void onZoomingEnded() {
    }

    /** Called whenever the content moves, with the current translation. */
    public void onPan(float dx, float dy) {
    }

    public void debugPrintStuff() {
        Log.debug("ZoomView scale " + mScale + ", translate (" + mTranslateX + ", " + mTranslateY + "), content " + mContentRect
                + ", zoom range " + mMinZoom + "-" + mMaxZoom + ", size " + getWidth() + "x" + getHeight());
    }

    private void beginZooming() {
        if (mZooming) {
            return;
        }
        mZooming = true;
        onZoomingBegan();
        if (mZoomViewListener != null) {
            mZoomViewListener.onZoomingBegan(this);
        }
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Clamps the scale to [mMinZoom, mMaxZoom]; change is then 1 when already at a limit.
        float newScale = Math.max(mMinZoom, Math.min(scale, mMaxZoom));
        float change = newScale / mScale;
        // Keep the content point under the focus where it is
        mTranslateX = focusX - (focusX - mTranslateX) * change;
        mTranslateY = focusY - (focusY - mTranslateY) * change;
        mScale = newScale;
        clampTranslation();
        applyTransform();
        if (mZoomViewListener != null) {
            mZoomViewListener.onZoomed(this, change);
        }
    }

    private void clampTranslation() {
        // At scale 1 or below, the content is shown exactly as laid out.
        if (mScale <= 1) {
            mTranslateX = 0;
            mTranslateY = 0;
            return;
        }
        mTranslateX = clampAxis(mTranslateX, mContentRect.left, mContentRect.right, getWidth());
        mTranslateY = clampAxis(mTranslateY, mContentRect.top, mContentRect.bottom, getHeight());
    }

    // A content span narrower than the view is centered, a wider one is kept covering the view
    private float clampAxis(float translate, int contentStart, int contentEnd, int viewSize) {
        // Example: view 1000 and content 0 to 800 at scale 2 give size 1600, so translation is
        // kept within [-600, 0]. Content 100 to 400 at scale 1.5 gives size 450 and translation
        // (1000 - 450) / 2 - 150 = 125.
        float scaledStart = contentStart * mScale;
        float scaledSize = (contentEnd - contentStart) * mScale;
        if (scaledSize <= viewSize) {
            return (viewSize - scaledSize) / 2f - scaledStart;
        }
        return Math.min(-scaledStart, Math.max(translate, viewSize - scaledStart - scaledSize));
    }

    private void applyTransform() {
        if (mZoomedView != null) {
            // A zero pivot makes scaling grow from the top-left, which is what the translation
            // math in zoomTo and getContentPoint assumes.
            mZoomedView.setPivotX(0);
            mZoomedView.setPivotY(0);
            mZoomedView.setScaleX(mScale);
            mZoomedView.setScaleY(mScale);
            mZoomedView.setTranslationX(mTranslateX);
            mZoomedView.setTranslationY(mTranslateY);
        }
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.getView();
            // An original scale of zero or less is treated as 1.
            float originalScale = auxiliaryView.getOriginalScale() > 0 ? auxiliaryView.getOriginalScale() : 1;
            view.setPivotX(0);
            view.setPivotY(0);
            view.setScaleX(originalScale * mScale);
            view.setScaleY(originalScale * mScale);
            // The translation equals mTranslateX + originalX * (mScale - 1), so an overlay laid
            // out at originalX lands where content point originalX lands.
            view.setTranslationX(mTranslateX + auxiliaryView.getOriginalX() * mScale - auxiliaryView.getOriginalX());
            view.setTranslationY(mTranslateY + auxiliaryView.getOriginalY() * mScale - auxiliaryView.getOriginalY());
        }
        // The hook runs after every apply, including zoom steps and resets, not only after drags.
        onPan(mTranslateX, mTranslateY);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!isZoomed()) {
            return false;
        }
        if (direction < 0) {
            // Left scrolling is possible while the content's scaled left edge lies off the left
            // side of this view.
            return mTranslateX + mContentRect.left * mScale < 0;
        }
        // Right scrolling is possible while the scaled right edge lies beyond the view's width.
        return mTranslateX + mContentRect.right * mScale > getWidth();
    }

    // Auxiliary views

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        // A view that already has a parent is tracked and transformed but not added as a child.
        if (auxiliaryView.getView().getParent() == null) {
            addView(auxiliaryView.getView());
        }
        applyTransform();
    }

    @Nullable
    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    public void removeAuxiliaryView(View view) {
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            mAuxiliaryViews.remove(auxiliaryView);
        }
        // Removes the child only if this view is its parent; a view that is not tracked is still
        // removed.
        if (view != null && view.getParent() == this) {
            removeView(view);
        }
    }

    public void removeAllAuxiliaryViews() {
        // Iterates a copy, because removeAuxiliaryView removes entries from the list being walked.
        for (AuxiliaryView auxiliaryView : new ArrayList<>(mAuxiliaryViews)) {
            removeAuxiliaryView(auxiliaryView.getView());
        }
    }

    /**
     * Converts an event in the coordinates of an auxiliary view to the coordinates of this view.
     */
    public MotionEvent convertAuxiliaryViewEventCoordinatesToZoomView(View view, MotionEvent event) {
        // The returned event is a new copy owned by the caller; the input event is left unchanged.
        MotionEvent converted = MotionEvent.obtain(event);
        // Maps through the auxiliary view's position, translation and scale. For example, left 10,
        // translation 40, scale 2 and x 5 give x 60.
        converted.setLocation(view.getLeft() + view.getTranslationX() + event.getX() * view.getScaleX(),
                view.getTop() + view.getTranslationY() + event.getY() * view.getScaleY());
        return converted;
    }

    // Measuring and layout

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers; children are not measured here.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Clamping depends on the view size, so a layout change re-clamps and reapplies the
        // transform.
        if (changed) {
            clampTranslation();
            applyTransform();
        }
    }

    // Touch handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The scale detector sees every event passing through here, so a pinch can start even over
        // children that take touches.
        mScaleGestureDetector.onTouchEvent(event);
        // Two fingers or an active pinch take the gesture away from the children.
        if (event.getPointerCount() > 1 || mScaling) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastTouchX = event.getX();
                mDownY = mLastTouchY = event.getY();
                mPanning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags beyond the slop are taken only while zoomed, so unzoomed drags reach the
                // children and the parent.
                if (isZoomed() && (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
                    mPanning = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleGestureDetector.onTouchEvent(event);
        // Used here only for double taps.
        mGestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastTouchX = event.getX();
                mDownY = mLastTouchY = event.getY();
                mPanning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // No panning during a pinch, with two fingers, or when unzoomed; the last position
                // is still updated so panning resumes without a jump.
                if (mScaling || event.getPointerCount() > 1 || !isZoomed()) {
                    mLastTouchX = event.getX();
                    mLastTouchY = event.getY();
                    break;
                }
                if (!mPanning && (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)) {
                    mPanning = true;
                }
                if (mPanning) {
                    // Moves by the change since the previous event, which was updated even before
                    // panning began, so the content does not jump by the slop distance.
                    mTranslateX += event.getX() - mLastTouchX;
                    mTranslateY += event.getY() - mLastTouchY;
                    clampTranslation();
                    applyTransform();
                    if (mZoomViewListener != null) {
                        mZoomViewListener.onPan(this);
                    }
                }
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continues tracking from the pointer still down: index 1 when pointer 0 lifted,
                // otherwise index 0.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                mLastTouchX = event.getX(remaining);
                mLastTouchY = event.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                // Only a plain tap while unzoomed counts as a click.
                if (!mPanning && !mScaling && !isZoomed()) {
                    performClick();
                }
                mPanning = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPanning = false;
                break;
            default:
                break;
        }
        // Consumes every event, so touches that reach this view never fall through.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
