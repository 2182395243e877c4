/*
 * Binds the m_top_bar_view layout: a LinearLayout root, a FrameLayout content container, and an
 * included tab bar whose own binding is built by MButtonsTabbarContentBinding.bind. inflate
 * creates the tree and passes it to bind. bind resolves the container first, then the tab bar
 * view, and wraps the tab bar view in its nested binding only after both are found.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MTopBarViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout mContentContainer;

  @NonNull
  public final MButtonsTabbarContentBinding mTabbarContent;

  @NonNull
  public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MTopBarViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the inflated root rather than the parent. A
    // non-null parent still supplies the root's layout params, and the add below does the
    // attaching.
    View root = inflater.inflate(R.layout.m_top_bar_view, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MTopBarViewBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.m_content_container;
      FrameLayout mContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mContentContainer == null) {
        break missingId;
      }

      id = R.id.m_tabbar_content;
      View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
      if (mTabbarContent == null) {
        break missingId;
      }
      // Any exception raised while binding the nested layout is not caught here and propagates out
      // of this bind.
      MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

      return new MTopBarViewBinding((LinearLayout) rootView, mContentContainer, binding_mTabbarContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private MTopBarViewBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout mContentContainer,
      @NonNull MButtonsTabbarContentBinding mTabbarContent) {
    this.rootView = rootView;
    this.mContentContainer = mContentContainer;
    this.mTabbarContent = mTabbarContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
