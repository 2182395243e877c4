/*
 * Binds the m_scroll_indicator_view layout: a RelativeLayout root, also exposed as mTopScrollBar,
 * with an indicator view and an indicator background view inside it. inflate creates the layout,
 * and bind resolves the two children by id. When either lookup fails, bind throws a
 * NullPointerException with the name of the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MScrollIndicatorViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View mScrollIndicator;

  @NonNull
  public final View mScrollIndicatorBackground;

  /**
   * The root itself, assigned by a cast in bind rather than found by id.
   */
  @NonNull
  public final RelativeLayout mTopScrollBar;

  /**
   * Receives the root twice, as rootView and as mTopScrollBar; only bind calls it.
   */
  private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
      @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
      @NonNull RelativeLayout mTopScrollBar) {
    this.rootView = rootView;
    this.mScrollIndicator = mScrollIndicator;
    this.mScrollIndicatorBackground = mScrollIndicatorBackground;
    this.mTopScrollBar = mTopScrollBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind gets this layout's root. The root is then added to parent only
    // when that is asked for.
    View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The indicator is checked before the background, so if both are missing the message names
      // m_scroll_indicator.
      id = R.id.m_scroll_indicator;
      View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicator == null) {
        break missingId;
      }

      id = R.id.m_scroll_indicator_background;
      View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
      if (mScrollIndicatorBackground == null) {
        break missingId;
      }

      // Taken after both lookups. A root that is not a RelativeLayout throws ClassCastException
      // here instead of the missing-view exception.
      RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

      return new MScrollIndicatorViewBinding((RelativeLayout) rootView, mScrollIndicator,
          mScrollIndicatorBackground, mTopScrollBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
