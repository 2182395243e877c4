/*
 * Binds the compact library swiper layout, whose root is a MenuTabNavigator that also serves as
 * mTabsMenuDrawer. bind finds the app bar, the toolbar, the tab title image and text, the
 * m_tabs_toc button and list view, and the view pager among the root's descendants. It takes the
 * drawer directly from the root, so getRoot() and mTabsMenuDrawer return the same object. Any
 * missing child stops binding with a NullPointerException naming its id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.CustomViewPager;
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator;

public final class MLibrarySwiperCompactBinding implements ViewBinding {
  @NonNull
  private final MenuTabNavigator rootView;

  @NonNull
  public final AppBarLayout appbar;

  /**
   * Typed as an appcompat Toolbar here, while the buttons swiper binds the same library_top_bar id
   * as a LinearLayout, so shared code must use each field's declared type.
   */
  @NonNull
  public final Toolbar libraryTopBar;

  @NonNull
  public final ImageView mTabTitleImageView;

  @NonNull
  public final TextView mTabTitleView;

  /**
   * Same instance as the root view, so changes made through either reference are visible through
   * the other.
   */
  @NonNull
  public final MenuTabNavigator mTabsMenuDrawer;

  @NonNull
  public final ImageButton mTabsTocButton;

  @NonNull
  public final RecyclerView mTabsTocListView;

  @NonNull
  public final CustomViewPager mViewpager;

  /**
   * Receives the root twice, as rootView and as mTabsMenuDrawer, both coming from the same cast in
   * bind.
   */
  private MLibrarySwiperCompactBinding(@NonNull MenuTabNavigator rootView,
      @NonNull AppBarLayout appbar, @NonNull Toolbar libraryTopBar,
      @NonNull ImageView mTabTitleImageView, @NonNull TextView mTabTitleView,
      @NonNull MenuTabNavigator mTabsMenuDrawer, @NonNull ImageButton mTabsTocButton,
      @NonNull RecyclerView mTabsTocListView, @NonNull CustomViewPager mViewpager) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.libraryTopBar = libraryTopBar;
    this.mTabTitleImageView = mTabTitleImageView;
    this.mTabTitleView = mTabTitleView;
    this.mTabsMenuDrawer = mTabsMenuDrawer;
    this.mTabsTocButton = mTabsTocButton;
    this.mTabsTocListView = mTabsTocListView;
    this.mViewpager = mViewpager;
  }

  @Override
  @NonNull
  public MenuTabNavigator getRoot() {
    return rootView;
  }

  @NonNull
  public static MLibrarySwiperCompactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLibrarySwiperCompactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params, so a true attachToParent needs a non-null
    // parent for the addView call.
    View root = inflater.inflate(R.layout.m_library_swiper_compact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLibrarySwiperCompactBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out to report its id.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.library_top_bar;
      Toolbar libraryTopBar = ViewBindings.findChildViewById(rootView, id);
      if (libraryTopBar == null) {
        break missingId;
      }

      id = R.id.m_tab_title_image_view;
      ImageView mTabTitleImageView = ViewBindings.findChildViewById(rootView, id);
      if (mTabTitleImageView == null) {
        break missingId;
      }

      id = R.id.m_tab_title_view;
      TextView mTabTitleView = ViewBindings.findChildViewById(rootView, id);
      if (mTabTitleView == null) {
        break missingId;
      }

      // findChildViewById searches only the root's children, never the root itself, so the root is
      // cast instead of looked up. A root that is not a MenuTabNavigator throws ClassCastException
      // here rather than the missing-id error.
      MenuTabNavigator mTabsMenuDrawer = (MenuTabNavigator) rootView;

      id = R.id.m_tabs_toc_button;
      ImageButton mTabsTocButton = ViewBindings.findChildViewById(rootView, id);
      if (mTabsTocButton == null) {
        break missingId;
      }

      id = R.id.m_tabs_toc_list_view;
      RecyclerView mTabsTocListView = ViewBindings.findChildViewById(rootView, id);
      if (mTabsTocListView == null) {
        break missingId;
      }

      id = R.id.m_viewpager;
      CustomViewPager mViewpager = ViewBindings.findChildViewById(rootView, id);
      if (mViewpager == null) {
        break missingId;
      }

      // Reaching this point means all seven child lookups succeeded, and this cast repeats one
      // that has already passed.
      return new MLibrarySwiperCompactBinding((MenuTabNavigator) rootView, appbar, libraryTopBar,
          mTabTitleImageView, mTabTitleView, mTabsMenuDrawer, mTabsTocButton, mTabsTocListView,
          mViewpager);
    }
    // id is the last one assigned, so a missing m_tabs_toc_list_view yields a name ending in
    // ":id/m_tabs_toc_list_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
