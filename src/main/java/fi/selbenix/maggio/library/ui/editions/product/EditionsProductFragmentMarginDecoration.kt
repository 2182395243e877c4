/*
 * Adds spacing around each child of a grid RecyclerView whose adapter is a ConcatAdapter, choosing
 * insets from the item's view type. Edition cells split the spacing across columns so outer edges
 * and gaps between columns come out equal.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

internal class EditionsProductFragmentMarginDecoration(
    private val layoutManager: GridLayoutManager,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter
        // With any other adapter, no offsets are added.
        if (adapter !is ConcatAdapter) {
            return
        }

        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return
        }
        val viewHolder = parent.getChildViewHolder(view)
        val itemViewType = parent.adapter?.getItemViewType(adapterPosition) ?: return

        // Position of the view inside whichever sub-adapter holds it, or NO_POSITION if none does.
        val relativeAdapterPosition = adapter.adapters
            .firstNotNullOfOrNull { subAdapter ->
                adapter.findRelativeAdapterPositionIn(subAdapter, viewHolder, adapterPosition)
                    .takeIf { it != RecyclerView.NO_POSITION }
            }
            ?: RecyclerView.NO_POSITION

        val spacing = view.resources.getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing)

        // The view type is used as an enum ordinal, so adapters must emit ordinals of this enum.
        when (EditionsProductFragmentViewType.values()[itemViewType]) {
            EditionsProductFragmentViewType.LATEST_EDITION -> outRect.set(spacing, spacing, spacing, spacing / 2)
            EditionsProductFragmentViewType.HEADER -> outRect.set(spacing, spacing / 2, spacing, spacing / 2)
            EditionsProductFragmentViewType.EDITION -> {
                val spanCount = layoutManager.spanCount
                // Example with spacing 16 and spanCount 2: column 0 gets left 16, right 8; column
                // 1 gets left 8, right 16, giving a 16 gap between the columns.
                val directionalOffsetIndex = (relativeAdapterPosition - 1) % spanCount
                outRect.left = spacing - directionalOffsetIndex * spacing / spanCount
                outRect.right = (directionalOffsetIndex + 1) * spacing / spanCount
                // Half spacing above and below adds up to full spacing between rows.
                outRect.top = spacing / 2
                outRect.bottom = outRect.top
            }
        }
    }
}
