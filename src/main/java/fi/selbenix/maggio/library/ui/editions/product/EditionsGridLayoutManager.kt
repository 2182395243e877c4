/*
 * Picks the grid's column count from the list's inner width just before each layout, then leaves
 * the layout to GridLayoutManager.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * Grid of edition covers: as many columns of about the target cell width as fit the width of the
 * list, between [LayoutKt.MIN_NUM_COLUMNS] and [LayoutKt.MAX_NUM_COLUMNS].
 */
internal open class EditionsGridLayoutManager(
    protected val context: Context,
) : GridLayoutManager(context, LayoutKt.MIN_NUM_COLUMNS) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val availableWidth = width - paddingLeft - paddingRight
        // Before measuring, the width is 0, and the current count is kept.
        if (availableWidth > 0) {
            val columns = columnCount(availableWidth)
            // The span count is changed only when the new count differs from it.
            if (columns != spanCount) {
                spanCount = columns
            }
        }
        // Runs after the count update, so this layout already uses it.
        super.onLayoutChildren(recycler, state)
    }

    /**
     * Example: an inner width of 1000 with a target of 300 gives 3 columns, then clamped to the
     * range. A target of 0 falls back to the minimum. Subclasses may override this.
     */
    protected open fun columnCount(availableWidth: Int): Int {
        val targetWidth = context.resources.getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width)
        val columns = if (targetWidth > 0) availableWidth / targetWidth else LayoutKt.MIN_NUM_COLUMNS
        return columns.coerceIn(LayoutKt.MIN_NUM_COLUMNS, LayoutKt.MAX_NUM_COLUMNS)
    }
}
