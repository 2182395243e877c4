/*
 * Inflates or wraps the m_news_swiper layout and holds typed references to its FrameLayout root
 * and seven views found beneath it, so callers reach them as fields instead of doing repeated
 * lookups. Both inflate overloads end in bind, which resolves each id under the root in a fixed
 * order. bind calls the private constructor only when all seven views are found. A missing view
 * ends bind with a NullPointerException naming the first absent id. The references are final and
 * set once, so a binding always describes the one hierarchy it was built from.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MNewsSwiperBinding implements ViewBinding {
  /**
   * Root of the hierarchy and the view every lookup in bind starts from. bind casts the given view
   * to FrameLayout only after all seven lookups succeed, so a root of another type fails there
   * with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final RelativeLayout articleContentContainer;

  @NonNull
  public final FrameLayout loadContentFromLinkIndicator;

  @NonNull
  public final FrameLayout mArticlesSwiperviewContainer;

  @NonNull
  public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;

  @NonNull
  public final FrameLayout mOverlayContainer;

  @NonNull
  public final FrameLayout mTopBarContainer;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private MNewsSwiperBinding(@NonNull FrameLayout rootView, @NonNull AppBarLayout appbar,
      @NonNull RelativeLayout articleContentContainer,
      @NonNull FrameLayout loadContentFromLinkIndicator,
      @NonNull FrameLayout mArticlesSwiperviewContainer,
      @NonNull ToolbarScrollIndicator mArticlesToolbarScrollindicator,
      @NonNull FrameLayout mOverlayContainer, @NonNull FrameLayout mTopBarContainer) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.articleContentContainer = articleContentContainer;
    this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
    this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
    this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
    this.mOverlayContainer = mOverlayContainer;
    this.mTopBarContainer = mTopBarContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MNewsSwiperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached, because the attaching form of LayoutInflater.inflate returns the
    // parent rather than the new root, which bind needs. Passing parent still lets the inflater
    // build matching layout params.
    View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MNewsSwiperBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The checks run in field order. If appbar and article_content_container exist but
      // loadContentFromLinkIndicator does not, id holds R.id.loadContentFromLinkIndicator at the
      // break, and the exception names that view.
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.article_content_container;
      RelativeLayout articleContentContainer = ViewBindings.findChildViewById(rootView, id);
      if (articleContentContainer == null) {
        break missingId;
      }

      id = R.id.loadContentFromLinkIndicator;
      FrameLayout loadContentFromLinkIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadContentFromLinkIndicator == null) {
        break missingId;
      }

      id = R.id.m_articles_swiperview_container;
      FrameLayout mArticlesSwiperviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mArticlesSwiperviewContainer == null) {
        break missingId;
      }

      id = R.id.m_articles_toolbar_scrollindicator;
      ToolbarScrollIndicator mArticlesToolbarScrollindicator = ViewBindings.findChildViewById(rootView, id);
      if (mArticlesToolbarScrollindicator == null) {
        break missingId;
      }

      id = R.id.m_overlay_container;
      FrameLayout mOverlayContainer = ViewBindings.findChildViewById(rootView, id);
      if (mOverlayContainer == null) {
        break missingId;
      }

      id = R.id.m_top_bar_container;
      FrameLayout mTopBarContainer = ViewBindings.findChildViewById(rootView, id);
      if (mTopBarContainer == null) {
        break missingId;
      }

      return new MNewsSwiperBinding((FrameLayout) rootView, appbar, articleContentContainer,
          loadContentFromLinkIndicator, mArticlesSwiperviewContainer,
          mArticlesToolbarScrollindicator, mOverlayContainer, mTopBarContainer);
    }
    // getResourceName gives the id in package:type/entry form, so the message ends with something
    // like id/loadContentFromLinkIndicator. It throws Resources.NotFoundException instead if the
    // id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
