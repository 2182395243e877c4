/*
 * Stateless view helpers: the theme's action bar height, dp to whole pixels, an app bar child's
 * scroll-to-hide flags, scrolling a RecyclerView back to the top, and the status bar colour from
 * the user profile's configuration. Both scroll helpers follow the same steps: jump near the top
 * without animation when far down, then animate the short remainder.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController

import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import fi.selbenix.common.Helpers
import fi.selbenix.common.utils.ColorUtils
import fi.selbenix.maggio.library.UserProfile

object UIUtils {
    /**
     * Returns the theme's actionBarSize in pixels, or the WRAP_CONTENT constant (-2) when the
     * theme does not resolve it, a value that only makes sense as a layout parameter, not as a
     * pixel count.
     */
    fun actionBarSize(context: Context): Int {
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, context.resources.displayMetrics)
        } else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    /**
     * toInt truncates the fractional pixel count, so a result of 8.25 becomes 8.
     */
    fun convertDpToPixels(context: Context, dp: Int) = Helpers.convertDpToPixels(context, dp.toFloat()).toInt()

    /**
     * Only a view whose params are AppBarLayout.LayoutParams changes; any other params are
     * assigned back as they were. Reassigning the params, rather than only mutating them, makes
     * the view request a new layout with the new flags.
     */
    fun enableHideBarOnScroll(toBeScrolled: ViewGroup?, canHide: Boolean, snap: Boolean = false) {
        toBeScrolled ?: return
        toBeScrolled.layoutParams = when (val lp = toBeScrolled.layoutParams) {
            is AppBarLayout.LayoutParams -> lp.apply {
                // canHide false clears every flag so the view stays fixed; snap is only added on
                // top of scroll and enter-always.
                scrollFlags = if (canHide) {
                    var flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                    if (snap)
                        flags = flags or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                    flags
                } else 0
            }
            else -> lp
        }
    }

    fun scrollRecyclerViewToTop(rv: RecyclerView?) {
        rv ?: return
        val firstDisplayTopIndex = rv.getChildLayoutPosition(rv.getChildAt(0))
        // Threshold of three screens' worth of children: with 10 children shown and the first at
        // position 100, the list jumps to position 30, then animates from there to 0.
        val maxCount = rv.childCount * 3
        // Jump closer to the top first so that the smooth scroll stays short
        if (firstDisplayTopIndex > maxCount) {
            rv.scrollToPosition(maxCount)
        }
        // SNAP_TO_START makes the scroller stop with item 0 aligned to the list's top edge rather
        // than merely visible.
        rv.layoutManager?.startSmoothScroll(object : LinearSmoothScroller(rv.context) {
            override fun getVerticalSnapPreference() = SNAP_TO_START

            init {
                targetPosition = 0
            }
        })
    }

    fun scrollRecyclerViewToTopWithCollapsibleSections(rv: RecyclerView?) {
        rv ?: return
        val firstDisplayTopIndex = rv.getChildLayoutPosition(rv.getChildAt(0))
        val maxCount = rv.childCount * 3
        // Jump closer to the top first so that the smooth scroll stays short
        if (firstDisplayTopIndex > maxCount) {
            rv.scrollToPosition(maxCount)
        }
        // Scrolls up by a fixed 10000 pixels instead of targeting position 0; it ends early at the
        // top, but stops short of it if more than that distance remains after the jump.
        rv.smoothScrollBy(0, -10000)
    }

    /**
     * Takes the first configured colour among top bar background, tab bar background and primary
     * dark, resolved for the current theme. A colour with perceived brightness above 0.8 gets the
     * light status bar appearance, which draws dark icons.
     */
    @JvmStatic
    @RequiresApi(Build.VERSION_CODES.M)
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        // Resolve status bar color from abstract config and update status bar to match
        val statusBarColor = (
            userProfile.appConfig?.topBarConfig?.backgroundColor
                ?: userProfile.uiConfiguration.colorsConfiguration.colorTabBarBackground
                ?: userProfile.uiConfiguration.colorsConfiguration.colorPrimaryDark
            ).colorForCurrentTheme(window.context)
        window.statusBarColor = statusBarColor
        val lightStatusBar = ColorUtils.perceivedBrightness(statusBarColor) > 0.8
        when {
            // From Android R the inset controller changes only the light-status-bar bit, through
            // its mask; earlier versions assign systemUiVisibility, which replaces any other flags
            // set there with this flag or 0.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> window.decorView.windowInsetsController?.setSystemBarsAppearance(
                if (lightStatusBar) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            )
            else -> window.decorView.systemUiVisibility = if (lightStatusBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
        }
    }
}
