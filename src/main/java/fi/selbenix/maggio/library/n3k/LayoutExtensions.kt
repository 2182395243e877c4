package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.view.View
import android.view.ViewGroup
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

/**
 * Converts a length in dip to pixels.
 */
fun Double.dpToPixels(): Double = LayoutFloatExtensionsKt.dpToPixels(this)

fun Float.dpToPixels(): Float = LayoutFloatExtensionsKt.dpToPixels(this)

/**
 * Converts a length in pixels to dip.
 */
fun Double.pxToPoints(): Double = LayoutFloatExtensionsKt.pxToPoints(this)

fun Float.pxToPoints(): Float = LayoutFloatExtensionsKt.pxToPoints(this)

/**
 * Removes the view from its parent, if it has one.
 */
fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

/**
 * The color mode (light or dark) that the context's configuration is in.
 */
fun colorMode(context: Context?): ColorMode = ViewInfoKt.colorMode(context)
