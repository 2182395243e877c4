/*
 * Handles pinch gestures for ZoomImageView. Each scale step stores the matrix's current scale in
 * oldScale, then applies the detector's factor around the focus point, refusing further
 * enlargement beyond 5x. When the pinch ends, a scale below 1 is reset to exactly 1.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.graphics.Matrix
import android.view.ScaleGestureDetector

internal class ZoomImageViewScaleListenerClosure(private val zoomImageView: ZoomImageView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    // Horizontal scale currently held by the zoom matrix
    private fun currentScale(): Float {
        val values = FloatArray(9)
        zoomImageView.zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // NaN or infinite factors are ignored, so they never reach the zoom matrix.
        if (!java.lang.Float.isNaN(detector.scaleFactor) && !java.lang.Float.isInfinite(detector.scaleFactor)) {
            val maxMagnification = 5.0f
            // The limit is checked against the scale before the step, so a step taken just under 5
            // can end above it; shrinking is still allowed there.
            if (currentScale() > maxMagnification && detector.scaleFactor > 1.0f) {
                return false
            }
            zoomImageView.oldScale = currentScale()
            zoomImageView.setScale(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
        return false
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        super.onScaleEnd(detector)
        zoomImageView.oldScale = currentScale()
        // Pinching out below the image's base size snaps back to scale 1 around the last focus
        // point.
        if (currentScale() < 1.0f) {
            zoomImageView.setScaleAbsolute(1.0f, detector.focusX, detector.focusY)
        }
    }
}
