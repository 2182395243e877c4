package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

/**
 * Behaves like AppBarLayout.ScrollingViewBehavior, but also passes the AppBarLayout to
 * `hideBarOnScrollBehaviorBlock` when the changed child is `viewToConfigure` (or any child if no
 * `viewToConfigure` is set).
 */
class ConfigurableScrollingViewBehavior(
    context: Context,
    attrs: AttributeSet? = null,
    private val viewToConfigure: View? = null,
    private val hideBarOnScrollBehaviorBlock: ((View) -> Unit)? = null
) : AppBarLayout.ScrollingViewBehavior(context, attrs) {
    override fun onDependentViewChanged(
        parent: CoordinatorLayout,
        child: View,
        dependency: View
    ): Boolean {
        if (dependency is AppBarLayout && !(viewToConfigure != null && child != viewToConfigure)) {
            hideBarOnScrollBehaviorBlock?.invoke(dependency)
            super.onDependentViewChanged(parent, child, dependency)
            return false
        }
        super.onDependentViewChanged(parent, child, dependency)
        return false
    }
}
