package fi.selbenix.maggio.library.n3k

import android.view.View
import android.widget.FrameLayout

/**
 * Applies frame with position/size in dip to view's layout params.
 */
internal fun View.setFrame(frame: LayoutRect) {
    val layoutParams = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
    layoutParams.leftMargin = frame.x.dpToPixels().toInt()
    layoutParams.topMargin = frame.y.dpToPixels().toInt()
    layoutParams.width = frame.width.dpToPixels().toInt()
    layoutParams.height = frame.height.dpToPixels().toInt()
    this.layoutParams = layoutParams
}

/**
 * Applies frame with position/size in dip to view's layout params.
 */
internal fun View.setFrame(x: Double, y: Double, width: Double, height: Double) {
    val layoutParams = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
    layoutParams.leftMargin = x.dpToPixels().toInt()
    layoutParams.topMargin = y.dpToPixels().toInt()
    layoutParams.width = width.dpToPixels().toInt()
    layoutParams.height = height.dpToPixels().toInt()
    this.layoutParams = layoutParams
}

/**
 * Applies origin with position in dip to view's layout params.
 */
internal fun View.setOrigin(point: LayoutPoint) {
    val layoutParams = layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0)
    layoutParams.leftMargin = point.x.dpToPixels().toInt()
    layoutParams.topMargin = point.y.dpToPixels().toInt()
    this.layoutParams = layoutParams
}
