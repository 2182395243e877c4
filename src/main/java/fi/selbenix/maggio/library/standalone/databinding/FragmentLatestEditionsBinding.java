/*
 * Holds the views of the latest-editions screen. The root is a refresh wrapper containing a scroll
 * view, a loading indicator, and three sections (main, secondary and secondary-date). Each section
 * has a card frame and a LatestEditionsView, and the two secondary sections also have a title.
 * Both inflate overloads end in bind. bind casts the root, then checks ten child ids in a fixed
 * order, and either returns a fully set binding or throws naming the first missing id. The root is
 * also exposed through a public field, so callers can use the refresh wrapper without calling
 * getRoot.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

public final class FragmentLatestEditionsBinding
    implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayoutScrollViewWrapper rootView;

  @NonNull
  public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

  @NonNull
  public final NestedScrollView mLatestIssuesScrollView;

  @NonNull
  public final ProgressBar mLoading;

  /**
   * The main section has no title field, unlike the two secondary sections, which each have a
   * card, a title and an editions view.
   */
  @NonNull
  public final FrameLayout mainIssuesCardView;

  @NonNull
  public final LatestEditionsView mainIssuesView;

  @NonNull
  public final FrameLayout secondaryDateIssuesCardView;

  @NonNull
  public final TextView secondaryDateIssuesTitle;

  @NonNull
  public final LatestEditionsView secondaryDateIssuesView;

  @NonNull
  public final FrameLayout secondaryIssuesCardView;

  @NonNull
  public final TextView secondaryIssuesTitle;

  @NonNull
  public final LatestEditionsView secondaryIssuesView;

  private FragmentLatestEditionsBinding(
      @NonNull SwipeRefreshLayoutScrollViewWrapper rootView,
      @NonNull SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
      @NonNull NestedScrollView mLatestIssuesScrollView, @NonNull ProgressBar mLoading,
      @NonNull FrameLayout mainIssuesCardView, @NonNull LatestEditionsView mainIssuesView,
      @NonNull FrameLayout secondaryDateIssuesCardView,
      @NonNull TextView secondaryDateIssuesTitle,
      @NonNull LatestEditionsView secondaryDateIssuesView,
      @NonNull FrameLayout secondaryIssuesCardView, @NonNull TextView secondaryIssuesTitle,
      @NonNull LatestEditionsView secondaryIssuesView) {
    this.rootView = rootView;
    this.mIssuesRefreshContainer = mIssuesRefreshContainer;
    this.mLatestIssuesScrollView = mLatestIssuesScrollView;
    this.mLoading = mLoading;
    this.mainIssuesCardView = mainIssuesCardView;
    this.mainIssuesView = mainIssuesView;
    this.secondaryDateIssuesCardView = secondaryDateIssuesCardView;
    this.secondaryDateIssuesTitle = secondaryDateIssuesTitle;
    this.secondaryDateIssuesView = secondaryDateIssuesView;
    this.secondaryIssuesCardView = secondaryIssuesCardView;
    this.secondaryIssuesTitle = secondaryIssuesTitle;
    this.secondaryIssuesView = secondaryIssuesView;
  }

  @Override
  @NonNull
  public SwipeRefreshLayoutScrollViewWrapper getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLatestEditionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached during inflation. A non-null parent only provides layout
    // parameters, so bind gets the layout root itself.
    View root = inflater.inflate(R.layout.fragment_latest_editions, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLatestEditionsBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // The root is cast before any child lookup, so a root of the wrong type throws
      // ClassCastException at once rather than after the lookups.
      SwipeRefreshLayoutScrollViewWrapper wrapper = (SwipeRefreshLayoutScrollViewWrapper) rootView;

      // Lookups follow this fixed order, and id always holds the one being tried. If both
      // m_loading and secondary_issues_title are missing, the error names m_loading, because it is
      // checked first.
      id = R.id.m_latest_issues_scroll_view;
      NestedScrollView mLatestIssuesScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (mLatestIssuesScrollView == null) {
        break missingId;
      }

      id = R.id.m_loading;
      ProgressBar mLoading = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (mLoading == null) {
        break missingId;
      }

      id = R.id.main_issues_card_view;
      FrameLayout mainIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesCardView == null) {
        break missingId;
      }

      id = R.id.main_issues_view;
      // The three editions views are cast to LatestEditionsView, so the layout must use that class
      // for these ids. A plain view with one of these ids would fail with ClassCastException.
      LatestEditionsView mainIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
      if (mainIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_card_view;
      FrameLayout secondaryDateIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_title;
      TextView secondaryDateIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_date_issues_view;
      LatestEditionsView secondaryDateIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryDateIssuesView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_card_view;
      FrameLayout secondaryIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesCardView == null) {
        break missingId;
      }

      id = R.id.secondary_issues_title;
      TextView secondaryIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesTitle == null) {
        break missingId;
      }

      id = R.id.secondary_issues_view;
      LatestEditionsView secondaryIssuesView = (LatestEditionsView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryIssuesView == null) {
        break missingId;
      }

      // The root is passed twice: once as the value getRoot returns and once, as the earlier-cast
      // wrapper, for mIssuesRefreshContainer.
      return new FragmentLatestEditionsBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
          wrapper, mLatestIssuesScrollView, mLoading, mainIssuesCardView, mainIssuesView,
          secondaryDateIssuesCardView, secondaryDateIssuesTitle, secondaryDateIssuesView,
          secondaryIssuesCardView, secondaryIssuesTitle, secondaryIssuesView);
    }
    // id still holds the first id in the order above whose lookup returned null, turned into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
