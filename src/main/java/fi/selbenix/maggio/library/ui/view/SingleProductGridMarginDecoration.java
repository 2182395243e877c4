/*
 * Spaces grid items evenly by giving every RecyclerView item a right and bottom offset read from a
 * dimension resource, whatever its position.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

public class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
  private Context mContext;

  public SingleProductGridMarginDecoration(Context context) {
    mContext = context;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    Resources resources = mContext.getResources();
    // Read on each call, so a changed resource applies at once. No item gets a left or top gap.
    int gridViewSpacing = resources.getDimensionPixelSize(R.dimen.m_recycler_grid_view_spacing);
    // Spacing only on the right and bottom edges of each item
    outRect.set(0, 0, gridViewSpacing, gridViewSpacing);
  }
}
