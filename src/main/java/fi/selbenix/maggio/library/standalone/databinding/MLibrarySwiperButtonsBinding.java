/*
 * Binds the library swiper layout, whose CoordinatorLayout root holds an app bar, a top bar,
 * sliding tabs, an included tab-bar section and a CustomViewPager. bind looks the children up in
 * order. It wraps the included section in its own MButtonsTabbarContentBinding, so callers reach
 * those views through mTabbarContent rather than through a plain View. A missing child aborts
 * binding with a NullPointerException naming its id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout;

public final class MLibrarySwiperButtonsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final LinearLayout libraryTopBar;

  @NonNull
  public final SlidingTabLayout mSlidingTabs;

  /**
   * Holds a binding object for the m_tabbar_content subtree rather than the view found under that
   * id.
   */
  @NonNull
  public final MButtonsTabbarContentBinding mTabbarContent;

  @NonNull
  public final CustomViewPager mViewpager;

  private MLibrarySwiperButtonsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull LinearLayout libraryTopBar,
      @NonNull SlidingTabLayout mSlidingTabs,
      @NonNull MButtonsTabbarContentBinding mTabbarContent,
      @NonNull CustomViewPager mViewpager) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.libraryTopBar = libraryTopBar;
    this.mSlidingTabs = mSlidingTabs;
    this.mTabbarContent = mTabbarContent;
    this.mViewpager = mViewpager;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the CoordinatorLayout root that bind received.
    return rootView;
  }

  @NonNull
  public static MLibrarySwiperButtonsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLibrarySwiperButtonsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens through addView, so both flag
    // values end in the same bind call.
    View root = inflater.inflate(R.layout.m_library_swiper_buttons, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLibrarySwiperButtonsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out to report its id.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.library_top_bar;
      LinearLayout libraryTopBar = ViewBindings.findChildViewById(rootView, id);
      if (libraryTopBar == null) {
        break missingId;
      }

      id = R.id.m_sliding_tabs;
      SlidingTabLayout mSlidingTabs = ViewBindings.findChildViewById(rootView, id);
      if (mSlidingTabs == null) {
        break missingId;
      }

      id = R.id.m_tabbar_content;
      // Looked up as a plain View, since only the nested binding's bind works with its concrete
      // children.
      View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
      if (mTabbarContent == null) {
        break missingId;
      }
      // The nested bind runs before m_viewpager is checked, so anything it throws for the included
      // content is raised ahead of a missing view pager.
      MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

      id = R.id.m_viewpager;
      CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
      if (mViewpager == null) {
        break missingId;
      }

      return new MLibrarySwiperButtonsBinding((CoordinatorLayout) rootView, appbar, libraryTopBar,
          mSlidingTabs, binding_mTabbarContent, mViewpager);
    }
    // For example, a layout without the pager reports a name ending in ":id/m_viewpager".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
