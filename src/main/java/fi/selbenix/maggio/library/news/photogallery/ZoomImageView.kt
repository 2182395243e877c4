/*
 * Shows a drawable through a matrix built from two parts: a fit of the image into the view, and a
 * user zoom and pan kept in zoomMatrix. Touch events go to a ScaleGestureDetector, and then, when
 * no pinch is running, to a GestureDetector. Its callbacks zoom on double tap, pan while zoomed,
 * drag the whole view vertically to dismiss while not zoomed, and start an OverScroller fling
 * driven by a runnable posted on the animation frame. Every change to zoomMatrix ends in
 * applyMatrix. That method rebuilds the fit, clamps the pan so the image stays on screen, writes
 * the clamp back into zoomMatrix and sets imageMatrix.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.OverScroller
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.min

/**
 * The photo of a gallery page: fits the view, zooms with pinch and double tap, pans and flings while zoomed,
 * and, when [isSwipeToDismissEnabled], is dismissed by dragging it vertically while not zoomed.
 */
class ZoomImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatImageView(context, attrs) {

    /** The zoom and pan on top of the matrix that fits the image into the view. */
    internal val zoomMatrix = Matrix()
    /**
     * Fling state; forceFinished on each touch down and on resetZoom stops a running fling.
     */
    internal val scroller = OverScroller(context)
    /**
     * Set to the current zoom after a double tap and back to 1 by resetZoom.
     */
    internal var oldScale = 1f

    /**
     * When true and not zoomed, a mostly vertical drag moves the view by translationY and can
     * dismiss it on release.
     */
    var isSwipeToDismissEnabled = false

    private var onDismiss: (() -> Unit)? = null
    private var dismissProgressListener: ((Float) -> Unit)? = null
    /**
     * Set once a dismiss drag starts, so later scrolls of the same gesture keep dragging even if
     * they turn horizontal; cleared on up or cancel.
     */
    private var isDraggingToDismiss = false

    private val scaleDetector = ScaleGestureDetector(context, ZoomImageViewScaleListenerClosure(this))
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true from onDown is what lets GestureDetector deliver the scroll, fling
            // and tap callbacks of this gesture.
            scroller.forceFinished(true)
            return true
        }

        // Confirmed only after the double-tap timeout, so a double tap never also counts as a
        // click.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Double tap toggles the zoom: a zoomed image resets, a fitted one zooms to 2.5 around
            // the tap point (at zoom 1 the posted factor is 2.5 / 1 = 2.5).
            if (currentZoom > 1f) {
                resetZoom()
            } else {
                setScaleAbsolute(DOUBLE_TAP_ZOOM, e.x, e.y)
            }
            oldScale = currentZoom
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (currentZoom > 1f) {
                // The scroll distances are the previous position minus the current one, so they
                // are negated to move the image with the finger.
                panImage(-distanceX, -distanceY)
            } else if (isSwipeToDismissEnabled && (isDraggingToDismiss || abs(distanceY) > abs(distanceX))) {
                isDraggingToDismiss = true
                // Moves the whole view with the finger, then reports the progress, which runs from
                // 0 to 1.
                translationY -= distanceY
                dismissProgressListener?.invoke(dismissProgress())
            }
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // A fitted image does not fling; returning false leaves the event unhandled.
            if (currentZoom <= 1f) return false
            // The fling starts at 0,0, so the scroller's position is an offset from the fling
            // start, bounded to four view widths and heights either way.
            scroller.fling(0, 0, velocityX.toInt(), velocityY.toInt(), -width * 4, width * 4, -height * 4, height * 4)
            // The runnable is posted for the next animation frame.
            ViewCompat.postOnAnimation(this@ZoomImageView, ZoomImageViewFlingRunnableClosure(this@ZoomImageView))
            return true
        }
    })

    init {
        // MATRIX makes the view draw with the imageMatrix set in applyMatrix, unchanged.
        scaleType = ScaleType.MATRIX
    }

    /** The current magnification; 1 when the image just fits the view. */
    val currentZoom: Float
        get() {
            // Within this class, zoomMatrix only gets equal X and Y scales and translations, so
            // MSCALE_X is the zoom. The fitting matrix is not part of it, which makes 1 mean
            // fitted.
            val values = FloatArray(9)
            zoomMatrix.getValues(values)
            return values[Matrix.MSCALE_X]
        }

    fun setOnDismiss(onDismiss: () -> Unit) {
        this.onDismiss = onDismiss
    }

    fun setDismissProgressListener(listener: (Float) -> Unit) {
        dismissProgressListener = listener
    }

    /**
     * The factor is relative to the current zoom. The focus is in view coordinates, because
     * zoomMatrix is applied after the fit.
     */
    internal fun setScale(factor: Float, focusX: Float, focusY: Float) {
        zoomMatrix.postScale(factor, factor, focusX, focusY)
        applyMatrix()
    }

    internal fun setScaleAbsolute(scale: Float, focusX: Float, focusY: Float) {
        // Turns a target zoom into a relative factor: from zoom 2, a target of 2.5 posts 1.25.
        setScale(scale / currentZoom, focusX, focusY)
    }

    internal fun panImage(dx: Float, dy: Float) {
        // The pan is in view pixels; applyMatrix takes back any part that would uncover an edge.
        zoomMatrix.postTranslate(dx, dy)
        applyMatrix()
    }

    /**
     * Stops any fling, drops zoom and pan, and reapplies the fit. translationY is left as it is.
     */
    fun resetZoom() {
        scroller.forceFinished(true)
        zoomMatrix.reset()
        oldScale = 1f
        applyMatrix()
    }

    /**
     * A new drawable changes the fitting matrix, so the image matrix is rebuilt.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        applyMatrix()
    }

    /**
     * A new size changes the fitting matrix as well; applyMatrix does nothing until both a size
     * and a drawable are known.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyMatrix()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event. The gesture detector is skipped while a pinch runs,
        // so a pinch does not also pan.
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) {
            gestureDetector.onTouchEvent(event)
        }
        // While zoomed the pager must not take the drags.
        parent?.requestDisallowInterceptTouchEvent(currentZoom > 1f || isDraggingToDismiss)

        // The end of the gesture decides a pending dismiss drag.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (isDraggingToDismiss) {
                isDraggingToDismiss = false
                // Dismisses only on ACTION_UP at progress 0.5 or more, which is a drag of a
                // quarter of the height: with height 1000, translationY 260 gives 0.52. A cancel
                // always returns the view.
                if (dismissProgress() >= DISMISS_PROGRESS && event.actionMasked == MotionEvent.ACTION_UP) {
                    onDismiss?.invoke()
                } else {
                    // Animates the view back to its place and reports the shrinking progress on
                    // each animation frame.
                    animate().translationY(0f).setUpdateListener {
                        dismissProgressListener?.invoke(dismissProgress())
                    }.start()
                }
            }
        }
        // Always consumes the event so that the rest of the gesture keeps coming to this view.
        return true
    }

    /**
     * Progress is the absolute translation over half the height, capped at 1, and 0 before layout
     * to avoid dividing by zero: height 800 and translationY -200 give 0.5.
     */
    private fun dismissProgress(): Float =
        if (height == 0) 0f else min(1f, abs(translationY) / (height / 2f))

    /** The fitting matrix followed by [zoomMatrix], kept so that a zoomed image covers the view. */
    private fun applyMatrix() {
        // Copied to a local so the null check smart-casts.
        val drawable = drawable
        // Drawables without an intrinsic size report -1 and cannot be fitted, so nothing is set
        // until a sized drawable and a laid-out view exist.
        if (drawable == null || width == 0 || height == 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            return
        }
        val viewRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        val imageRect = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())

        val matrix = Matrix()
        // CENTER scales uniformly so the whole image fits inside the view, centered.
        matrix.setRectToRect(imageRect, viewRect, Matrix.ScaleToFit.CENTER)
        // The zoom is applied after the fit, so it works in view coordinates.
        matrix.postConcat(zoomMatrix)

        // Keep the image on screen: centered while smaller than the view, edges outside the view otherwise.
        val shown = RectF(imageRect)
        matrix.mapRect(shown)
        // An image narrower than the view is centered: width 800 with center 450 in a 1000 view
        // gives dx 50. Otherwise a gap at an edge is closed: left 100 gives dx -100.
        val dx = when {
            shown.width() <= viewRect.width() -> viewRect.centerX() - shown.centerX()
            shown.left > 0f -> -shown.left
            shown.right < viewRect.right -> viewRect.right - shown.right
            else -> 0f
        }
        val dy = when {
            shown.height() <= viewRect.height() -> viewRect.centerY() - shown.centerY()
            shown.top > 0f -> -shown.top
            shown.bottom < viewRect.bottom -> viewRect.bottom - shown.bottom
            else -> 0f
        }
        // The clamp goes into zoomMatrix so the next gesture starts from it, and into matrix so
        // this frame shows it.
        zoomMatrix.postTranslate(dx, dy)
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private companion object {
        /**
         * The zoom that a double tap on a fitted image goes to.
         */
        const val DOUBLE_TAP_ZOOM = 2.5f
        /**
         * The dismiss progress at which a released drag dismisses.
         */
        const val DISMISS_PROGRESS = 0.5f
    }
}
