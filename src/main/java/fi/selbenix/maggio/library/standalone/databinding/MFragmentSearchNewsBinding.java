/*
 * Inflates or wraps the search-news layout and keeps typed references to its six required child
 * views. Both inflate overloads end in bind, which checks each child in a fixed order and builds
 * an instance only when all of them are found. Otherwise it throws a NullPointerException naming
 * the first absent id. The root must be a LinearLayout, and every field is set once in the private
 * constructor, so a bound instance holds no null view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentSearchNewsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NestedScrollView mN3kContentScrollView;

  @NonNull
  public final TouchInterceptorFrameLayout mN3kContentView;

  @NonNull
  public final SwipeRefreshLayout mNewsListRefreshContainer;

  @NonNull
  public final Button mSearchCloseButton;

  @NonNull
  public final SearchView mSearchNewsSearchView;

  @NonNull
  public final LinearLayout mSearchToolbar;

  /**
   * Private, so instances come only from bind, after every lookup has succeeded.
   */
  private MFragmentSearchNewsBinding(@NonNull LinearLayout rootView,
      @NonNull NestedScrollView mN3kContentScrollView,
      @NonNull TouchInterceptorFrameLayout mN3kContentView,
      @NonNull SwipeRefreshLayout mNewsListRefreshContainer, @NonNull Button mSearchCloseButton,
      @NonNull SearchView mSearchNewsSearchView, @NonNull LinearLayout mSearchToolbar) {
    this.rootView = rootView;
    this.mN3kContentScrollView = mN3kContentScrollView;
    this.mN3kContentView = mN3kContentView;
    this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    this.mSearchCloseButton = mSearchCloseButton;
    this.mSearchNewsSearchView = mSearchNewsSearchView;
    this.mSearchToolbar = mSearchToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout that bind received, typed more narrowly than the View that the
    // ViewBinding interface promises.
    return rootView;
  }

  @NonNull
  public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater drops the root's layout_ attributes and leaves the view
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentSearchNewsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attaching is
    // left to addView below. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.m_fragment_search_news, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentSearchNewsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out to report its id.
    int id;
    // The labelled block lets any failed check jump past the constructor call to the error path,
    // with id still holding the id that failed.
    missingId: {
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

      id = R.id.m_search_close_button;
      Button mSearchCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (mSearchCloseButton == null) {
        break missingId;
      }

      id = R.id.m_search_news_search_view;
      SearchView mSearchNewsSearchView = ViewBindings.findChildViewById(rootView, id);
      if (mSearchNewsSearchView == null) {
        break missingId;
      }

      id = R.id.m_search_toolbar;
      LinearLayout mSearchToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mSearchToolbar == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new MFragmentSearchNewsBinding((LinearLayout) rootView, mN3kContentScrollView,
          mN3kContentView, mNewsListRefreshContainer, mSearchCloseButton, mSearchNewsSearchView,
          mSearchToolbar);
    }
    // getResourceName gives the package:type/entry form, so a missing search toolbar yields a
    // message ending in ":id/m_search_toolbar".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
