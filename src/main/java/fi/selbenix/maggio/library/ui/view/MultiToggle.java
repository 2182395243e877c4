/*
 * Horizontal toggle bar that builds one equally weighted Button per title and draws an underline
 * beneath the selected one. setToggleButtons replaces all buttons. Taps and setSelected both go
 * through onClick, which finds the clicked view in mButtons, updates mSelected and notifies the
 * SelectionListener only on a real change. onDraw then reads mSelected and the selected button's
 * bounds to size and place the indicator. Dividers between buttons come from a drawable set in the
 * constructor.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.standalone.R;

import java.util.ArrayList;
import java.util.List;

public class MultiToggle extends LinearLayout implements View.OnClickListener {
  public interface SelectionListener {
    void onSelectionChanged(int position);
  }

  /**
   * The default text size of the titles
   */
  private static final float TITLES_TEXT_SIZE = 16;

  /**
   * The default color of the titles
   */
  private static final int TITLES_TEXT_COLOR = 0xff595959;

  /**
   * The default height of the selected state indicator.
   */
  private static final float SELECTED_INDICATOR_HEIGHT = 1f;

  /**
   * The default horizontal padding for the selected state indicator
   */
  private static final float SELECTED_INDICATOR_PADDING = 18;

  /**
   * The default color of the selected state indicator
   */
  private static final int SELECTED_INDICATOR_DEFAULT_COLOR = 0xff595959;

  /**
   * The spacing of the dividers, in dip
   */
  private static final float DIVIDER_PADDING = 14;

  /**
   * Buttons in display order; an index here is the position given to the listener and to
   * setSelected.
   */
  private final List<Button> mButtons = new ArrayList<>();

  private final Paint mSelectedIndicatorPaint;

  /**
   * Index into mButtons. setToggleButtons does not reset it, so it can exceed a new, shorter list,
   * a case onDraw skips.
   */
  private int mSelected = 0;

  /**
   * May be null; selection changes are then kept but not reported.
   */
  private SelectionListener mSelectionListener;

  public MultiToggle(Context context, AttributeSet attrs) {
    super(context, attrs);

    mSelectedIndicatorPaint = new Paint();
    mSelectedIndicatorPaint.setColor(SELECTED_INDICATOR_DEFAULT_COLOR);
    // Dividers go only between buttons. Their padding is 14 dp in pixels, e.g. 28 px at density 2.
    setShowDividers(SHOW_DIVIDER_MIDDLE);
    setDividerDrawable(ContextCompat.getDrawable(getContext(), R.drawable.m_multi_toggle_separator));
    setDividerPadding(Math.round(DIVIDER_PADDING * getResources().getDisplayMetrics().density));
  }

  @Override
  public void onClick(View v) {
    // Matches by identity. A view not in mButtons leaves the selection unchanged but still
    // triggers a redraw.
    for (int i = 0; i < mButtons.size(); i++) {
      Button button = mButtons.get(i);
      if (button == v) {
        // Tapping the already selected button does not call the listener.
        if (mSelected != i) {
          mSelected = i;
          if (mSelectionListener != null) {
            mSelectionListener.onSelectionChanged(i);
          }
        }
        break;
      }
    }
    // Redraws so onDraw moves the indicator.
    invalidate();
  }


  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Skips drawing when there are no buttons or the index is past the end.
    if (mSelected >= mButtons.size()) {
      return;
    }
    Button selected = mButtons.get(mSelected);
    // Draw selected state indicator for the selected tab
    mSelectedIndicatorPaint.setTextSize(TITLES_TEXT_SIZE);
    // Measures the title with the indicator paint at size 16 and scales it by density. A 40-unit
    // width at density 2 gives 80 px.
    float textWidth = Math.round(mSelectedIndicatorPaint.measureText(selected.getText().toString()) * getResources().getDisplayMetrics().density);
    // Adds 18 dp on each side: at density 2, 80 + 72 = 152 px.
    float indicatortWidth = textWidth + SELECTED_INDICATOR_PADDING * getResources().getDisplayMetrics().density * 2;
    // Centers the bar in the button, then shifts by the button's left edge into this view's
    // coordinates. A 300 px button at left 0 starts it at 74.
    float indicatorStartingPoint = (selected.getWidth() - indicatortWidth) / 2;
    indicatorStartingPoint += selected.getLeft();
    float indicatorHeight = SELECTED_INDICATOR_HEIGHT * getResources().getDisplayMetrics().density;
    // Draws a 1 dp tall bar flush with the toggle's bottom edge.
    canvas.drawRect(indicatorStartingPoint, getHeight() - indicatorHeight, indicatorStartingPoint + indicatortWidth, getHeight(), mSelectedIndicatorPaint);
  }

  /**
   * Ignores out-of-range positions. Valid ones take the tap path, so the listener fires only on a
   * change.
   */
  public void setSelected(int position) {
    if (position >= 0 && position < mButtons.size()) {
      onClick(mButtons.get(position));
    }
  }

  public void setSelectedIndicatorColor(int color) {
    mSelectedIndicatorPaint.setColor(color);
    invalidate();
  }

  public void setSelectionListener(SelectionListener selectionListener) {
    this.mSelectionListener = selectionListener;
  }

  /**
   * Removes the old buttons before checking the list. An empty list then throws
   * IllegalStateException and leaves no buttons.
   */
  public void setToggleButtons(List<String> titles) {
    if (mButtons.size() > 0) {
      ViewGroup parent = (ViewGroup) mButtons.get(0).getParent();
      for(Button b : mButtons) {
        parent.removeView(b);
      }
      mButtons.clear();
    }
    if (titles.size() == 0) {
      throw new IllegalStateException("Title list cannot be empty.");
    }

    for (String title : titles) {
      Button toggleButton = new Button(getContext());
      toggleButton.setBackgroundColor(Color.TRANSPARENT);
      toggleButton.setTextColor(TITLES_TEXT_COLOR);
      toggleButton.setTextSize(TITLES_TEXT_SIZE);
      LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                   ViewGroup.LayoutParams.WRAP_CONTENT);
      // Equal weights split the width evenly; with three titles each gets a third.
      layoutParams.weight = 1f / titles.size();
      layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
      toggleButton.setLayoutParams(layoutParams);
      toggleButton.setText(title);
      toggleButton.setPadding(0, 0, 0, 0);
      // Clicks come back to this toggle's onClick.
      toggleButton.setOnClickListener(this);
      // Each button is at least 150 dp wide.
      toggleButton.setMinimumWidth((int) Helpers.convertDpToPixels(getContext(), 150));
      addView(toggleButton);
      mButtons.add(toggleButton);
    }
    invalidate();
  }

  /**
   * Affects only existing buttons, so it must follow setToggleButtons, which resets the size to 16
   * for new ones. The size here is in sp.
   */
  public void setTypeFace(Typeface typeFace, float textSizeSp) {
    for (Button button : mButtons) {
      button.setTypeface(typeFace);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }
  }
}
