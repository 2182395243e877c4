/*
 * Restores the scroll position of a RecyclerView when its laid-out shape flips between landscape
 * and portrait, treating a square as landscape. The first layout only records the orientation;
 * later changes post work that reads the first visible grid position, reassigns the controller's
 * adapter and scrolls back to it.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class EditionsProductControllerSetupRecyclerViewClosure2(
    private val recyclerView: RecyclerView,
    private val controller: EditionsProductController,
) : View.OnLayoutChangeListener {
    private var orientation = Orientation.UNKNOWN

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        val newOrientation = if (right - left >= bottom - top) {
            Orientation.LANDSCAPE
        } else {
            Orientation.PORTRAIT
        }
        when (orientation) {
            // No reassignment on the first layout, since there is no earlier orientation to
            // compare.
            Orientation.UNKNOWN -> orientation = newOrientation
            else -> {
                if (orientation != newOrientation) {
                    orientation = newOrientation

                    // Read the first visible item position before reassigning
                    // the adapter, then restore it.
                    recyclerView.post {
                        // Falls back to 0 when the layout manager is not a GridLayoutManager.
                        val firstVisibleItemPosition =
                            (recyclerView.layoutManager as? GridLayoutManager)
                                ?.findFirstVisibleItemPosition()
                                ?: 0
                        recyclerView.adapter = controller.adapter
                        recyclerView.layoutManager?.scrollToPosition(firstVisibleItemPosition)
                    }
                }
            }
        }
    }
}
