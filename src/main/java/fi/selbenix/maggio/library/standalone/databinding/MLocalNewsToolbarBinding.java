/*
 * Binds the local news toolbar layout: a RelativeLayout root holding an edit button and a title.
 * bind treats the root itself as the articles top-bar container. It then checks the two children
 * in order and throws a NullPointerException naming the first one that is missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MLocalNewsToolbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The same object as the root, since bind assigns it from rootView rather than finding it by
   * lookup.
   */
  @NonNull
  public final RelativeLayout mArticlesTopBarContainer;

  @NonNull
  public final Button mLocalNewsEditButton;

  @NonNull
  public final TextView mLocalNewsTitle;

  private MLocalNewsToolbarBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout mArticlesTopBarContainer, @NonNull Button mLocalNewsEditButton,
      @NonNull TextView mLocalNewsTitle) {
    this.rootView = rootView;
    this.mArticlesTopBarContainer = mArticlesTopBarContainer;
    this.mLocalNewsEditButton = mLocalNewsEditButton;
    this.mLocalNewsTitle = mLocalNewsTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes are not applied and the view stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalNewsToolbarBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out to report its id.
    int id;
    missingId: {
      // Cast rather than searched because findChildViewById looks only below the root. A root that
      // is not a RelativeLayout fails here with ClassCastException before any id is checked.
      RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;

      id = R.id.m_local_news_edit_button;
      Button mLocalNewsEditButton = ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsEditButton == null) {
        break missingId;
      }

      id = R.id.m_local_news_title;
      TextView mLocalNewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsTitle == null) {
        break missingId;
      }

      return new MLocalNewsToolbarBinding((RelativeLayout) rootView, mArticlesTopBarContainer,
          mLocalNewsEditButton, mLocalNewsTitle);
    }
    // Only the two child ids can reach this point; for example, a missing title reports a name
    // ending in ":id/m_local_news_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
