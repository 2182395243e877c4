/*
 * Animates a fling on ZoomImageView. Each frame advances the view's scroller and pans the image by
 * the movement since the previous frame. It then reposts itself until the scroller finishes.
 */
package fi.selbenix.maggio.library.news.photogallery

import androidx.core.view.ViewCompat

internal class ZoomImageViewFlingRunnableClosure(private val zoomImageView: ZoomImageView) : Runnable {

    /**
     * Scroller position at the previous frame; starting from zero, the first pan equals the
     * scroller's whole current offset unless the caller resets these.
     */
    var lastX = 0f
    var lastY = 0f

    override fun run() {
        if (!zoomImageView.scroller.isFinished && zoomImageView.scroller.computeScrollOffset()) {
            val newX = zoomImageView.scroller.currX.toFloat()
            val newY = zoomImageView.scroller.currY.toFloat()
            zoomImageView.panImage(newX - lastX, newY - lastY)
            lastX = newX
            lastY = newY
            ViewCompat.postOnAnimation(zoomImageView, this)
        }
    }
}
