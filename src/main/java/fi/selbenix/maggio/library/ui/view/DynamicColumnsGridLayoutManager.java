package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
  /**
   * The minimum number of columns that are always displayed
   */
  private static final int MIN_NUM_COLUMNS = 2;

  private int mMaxColumnWidth = 0;

  public DynamicColumnsGridLayoutManager(Context context) {
    super(context, MIN_NUM_COLUMNS);
  }

  // If width of the layoutManager changes, recalculate the correct number of spans
  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    updateSpanCount();
    super.onLayoutChildren(recycler, state);
  }

  private void updateSpanCount() {
    if (mMaxColumnWidth == 0) {
      setSpanCount(MIN_NUM_COLUMNS);
    } else {
      int spanCount = (int) Math.ceil((float) getWidth() / mMaxColumnWidth);
      setSpanCount(Math.max(MIN_NUM_COLUMNS, spanCount));
    }
  }

  public void setMaxColumnWidth(int maxColumnWidth) {
    mMaxColumnWidth = maxColumnWidth;
  }

}
