/*
 * Gives each springboard grid item its gaps by view type and column. The editorial header gets the
 * full spacing at its sides and top and half at the bottom. Covers and editions share the spacing
 * across their columns and get half of it above and below.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType

/**
 * Spacing of the springboard grid: product covers and editorial editions are spread evenly over
 * the columns, the editorial header spans the whole width.
 */
internal class SpringboardMarginDecoration(
    private val layoutManager: GridLayoutManager,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Without a ConcatAdapter no offsets are set.
        val adapter = parent.adapter as? ConcatAdapter ?: return
        val adapterPosition = parent.getChildAdapterPosition(view)
        if (adapterPosition == RecyclerView.NO_POSITION) return
        val viewHolder = parent.getChildViewHolder(view)
        val itemViewType = adapter.getItemViewType(adapterPosition)
        val spacing = view.resources.getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing)

        // View types are read as enum ordinals, so every adapter in the concatenation must use
        // them.
        when (EditionsSpringboardFragmentViewType.values()[itemViewType]) {
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> outRect.set(spacing, spacing, spacing, spacing / 2)
            EditionsSpringboardFragmentViewType.PRODUCT,
            EditionsSpringboardFragmentViewType.EDITION -> {
                // Takes the position inside the sub-adapter that holds the view, so columns count
                // from the start of that section; the absolute position is the fallback.
                val relativePosition = adapter.adapters
                    .firstNotNullOfOrNull { subAdapter ->
                        adapter.findRelativeAdapterPositionIn(subAdapter, viewHolder, adapterPosition)
                            .takeIf { it != RecyclerView.NO_POSITION }
                    }
                    ?: adapterPosition
                // The editorial editions follow their header
                val positionInGrid = if (itemViewType == EditionsSpringboardFragmentViewType.EDITION.ordinal) relativePosition - 1 else relativePosition
                val spanCount = layoutManager.spanCount
                val column = positionInGrid % spanCount
                // With spacing 16 and 3 spans, columns 0, 1 and 2 get left 16, 11, 6 and right 5,
                // 10, 16 (integer division), so each inner gap is 5 + 11 or 10 + 6 = 16, the same
                // as the outer margins.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount
                outRect.top = spacing / 2
                outRect.bottom = spacing / 2
            }
        }
    }
}
