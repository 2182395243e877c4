/*
 * Binds the local news container layout: a LinearLayout root with an included toolbar, a content
 * FrameLayout, a NestedScrollView, a TouchInterceptorFrameLayout and a SwipeRefreshLayout. The
 * scroll view, frame and refresh container use the same ids as on the search-news screen. The
 * toolbar is looked up first and wrapped by MLocalNewsToolbarBinding.bind, so its edit button and
 * title are checked before any of this layout's own children. A missing view anywhere ends binding
 * with a NullPointerException naming that id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MLocalN3kContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Nested binding for the included toolbar; its three view fields come only from the toolbar
   * subtree.
   */
  @NonNull
  public final MLocalNewsToolbarBinding localNewsToolbar;

  @NonNull
  public final FrameLayout mLocalNewsContent;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  private MLocalN3kContainerBinding(@NonNull LinearLayout rootView,
      @NonNull MLocalNewsToolbarBinding localNewsToolbar,
      @NonNull FrameLayout mLocalNewsContent, @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer) {
    this.rootView = rootView;
    this.localNewsToolbar = localNewsToolbar;
    this.mLocalNewsContent = mLocalNewsContent;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalN3kContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater give the root matching layout params even when it is
    // not attached.
    View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalN3kContainerBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out to report its id.
    int id;
    missingId: {
      id = R.id.local_news_toolbar;
      // Found as a plain View; MLocalNewsToolbarBinding.bind then casts it to RelativeLayout and
      // checks its edit button and title.
      View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (localNewsToolbar == null) {
        break missingId;
      }
      // If the toolbar lacks its title, the exception comes from this nested call and names
      // m_local_news_title rather than an id of this layout. The ids that follow here are then
      // never checked.
      MLocalNewsToolbarBinding binding_localNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);

      id = R.id.m_local_news_content;
      FrameLayout mLocalNewsContent = ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsContent == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_scroll_view;
      NestedScrollView mN3kContentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentScrollView == null) {
        break missingId;
      }

      id = R.id.m_n3k_content_view;
      TouchInterceptorFrameLayout mN3kContentView = ViewBindings.findChildViewById(rootView, id);
      if (mN3kContentView == null) {
        break missingId;
      }

      id = R.id.m_news_list_refresh_container;
      SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, id);
      if (mNewsListRefreshContainer == null) {
        break missingId;
      }

      // All five lookups have succeeded, but the root cast still throws ClassCastException if the
      // layout root is not a LinearLayout.
      return new MLocalN3kContainerBinding((LinearLayout) rootView, binding_localNewsToolbar,
          mLocalNewsContent, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
