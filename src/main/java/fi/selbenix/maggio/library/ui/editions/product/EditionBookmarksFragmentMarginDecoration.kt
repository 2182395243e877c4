/*
 * Sets grid spacing for the bookmarks list, which has a header item followed by bookmark items
 * laid out in columns. The header gets the full margin on three sides and half below. Bookmarks
 * get half-margin top and bottom and split the horizontal margin across columns, so every gutter,
 * including the two outer edges, adds up to one margin.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragmentViewType

internal class EditionBookmarksFragmentMarginDecoration(
    private val layoutManager: GridLayoutManager,
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val itemPosition: Int = parent.getChildAdapterPosition(view)
        // The adapter position is looked up again here, and the method exits with no offsets if
        // there is no adapter.
        val viewType: Int = parent.adapter?.getItemViewType(parent.getChildAdapterPosition(view)) ?: return
        val margin = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)

        // View types must be enum ordinals, because the int is used directly as an index into
        // values().
        when (EditionBookmarksFragmentViewType.values()[viewType]) {
            EditionBookmarksFragmentViewType.HEADER -> {
                outRect.set(margin, margin, margin, margin / 2)
            }
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                val columnCount = layoutManager.spanCount
                // Example with margin 16 and 3 columns: column 0 gets left 16 and right 5, column
                // 1 gets left 11 and right 10, column 2 gets left 6 and right 16. Adjacent right
                // and left sums give 16 each time.
                val columnIndex = (itemPosition - 1) % columnCount // There is one header before all bookmarks.
                outRect.left = margin - columnIndex * margin / columnCount
                outRect.right = (columnIndex + 1) * margin / columnCount
                outRect.top = margin / 2
                outRect.bottom = outRect.top
            }
        }
    }
}
