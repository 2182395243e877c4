/*
 * A full-width frame hosts an ad container's view, which is added only once the container finishes
 * loading or preloading. The hosted view's layout height is reported to heightChangeListener, and
 * the container is told when the ad enters or leaves the screen. Visibility is rechecked on
 * attach, detach and every scroll in the view tree, and only changes are forwarded. dispose and
 * invalidateBanner both release the container and empty the frame, but only dispose reports the
 * height 0.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.n3k.removeFromParent
import fi.selbenix.maggio.library.standalone.R

@SuppressLint("ViewConstructor")
class BannerAdView(
    context: Context,
    private val adViewContainer: AdViewContainer,
) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {
    /**
     * Kept so the previous layout listener can be removed before a new one is added.
     */
    private var onLayoutChangeListener: OnLayoutChangeListener? = null
    /**
     * Last visibility sent to the container; it starts as false, so the first visible check sends
     * didAppear.
     */
    private var previousVisibilityStatus = false

    var heightChangeListener: ((Int) -> Unit)? = null

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Both preload and load finish here, and this guard keeps the ad view from being added
        // twice.
        if (childCount != 0) {
            return
        }
        adViewContainer.view?.let {
            // Bottom spacing is added only when the ad has real height: a measured height or
            // layout height above 1 px, or WRAP_CONTENT. A 0 or 1 px placeholder gets no spacing.
            if (it.height > 1 || (it.layoutParams?.height ?: 0) > 1 || it.layoutParams?.height == LayoutParams.WRAP_CONTENT) {
                setPadding(0, 0, 0, context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing))
            }
            onLayoutChangeListener?.let { listener -> it.removeOnLayoutChangeListener(listener) }
            val listener = object : OnLayoutChangeListener {
                var firstPass: Boolean = true
                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    val height = bottom - top
                    val oldHeight = oldBottom - oldTop
                    // firstPass makes the first layout report its height even if unchanged, for
                    // example 250 to 250 on the first pass.
                    if (height != oldHeight || firstPass) {
                        firstPass = false
                        heightChangeListener?.invoke(height)
                    }
                }
            }
            onLayoutChangeListener = listener
            it.addOnLayoutChangeListener(listener)
            // A View can have only one parent, and addView throws if it already has one.
            if (it.parent != null) {
                Log.warn { "view already has a parent, removing it" }
                it.removeFromParent()
            }
            addView(it)
        }
    }

    private fun forwardVisibilityState() {
        // Nothing is reported until the ad view has been added.
        if (childCount == 0) {
            return
        }
        val isVisible = isAdVisible()
        // Only transitions are forwarded, so repeated scroll events while visible send nothing.
        if (isVisible == previousVisibilityStatus) {
            return
        }
        if (isVisible) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }
        previousVisibilityStatus = isVisible
    }

    /**
     * Any on-screen part counts as visible, and a missing view counts as not visible.
     */
    private fun isAdVisible(): Boolean =
        adViewContainer.view?.getGlobalVisibleRect(Rect()) ?: false

    fun dispose() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
        // Reporting 0 lets the host collapse the space the banner used.
        heightChangeListener?.invoke(0)
    }

    fun invalidateBanner() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
    }

    /**
     * True when the banner is in a parent, whatever its on-screen position.
     */
    fun isInAVisiblePosition(): Boolean = parent != null

    fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Scroll events drive the visibility checks while attached; the listener is removed on
        // detach so it doesn't outlive the view.
        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    fun preload() {
        adViewContainer.preload {
            addAdViewAsSubviewIfPossible()
        }
    }
}
