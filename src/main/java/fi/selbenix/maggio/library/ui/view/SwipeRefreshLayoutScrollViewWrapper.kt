/*
 * Makes the swipe-to-refresh gesture depend on the vertical scroll offset of an assigned
 * NestedScrollView rather than on the layout's direct child.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class SwipeRefreshLayoutScrollViewWrapper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SwipeRefreshLayout(context, attrs) {

    var scrollView: NestedScrollView? = null

    override fun canChildScrollUp(): Boolean {
        // The refresh gesture is only allowed at scrollY 0. While scrollView is null, the
        // comparison is false, so this returns true and pulling to refresh never starts.
        return !(scrollView?.scrollY == 0)
    }
}
