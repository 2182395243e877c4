/*
 * Binds the news_list_progressbar_and_error layout: a RelativeLayout root holding a TextView with
 * id m_news_loading_failed and a ProgressBar with id m_news_progressbar. inflate creates the view
 * tree and passes it to bind, which resolves both children by id before the private constructor
 * stores them. A missing child stops binding with a NullPointerException naming its id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class NewsListProgressbarAndErrorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView mNewsLoadingFailed;

  @NonNull
  public final ProgressBar mNewsProgressbar;

  @NonNull
  public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root, which is what bind must
    // receive; attaching here would return the parent instead.
    View root = inflater.inflate(R.layout.news_list_progressbar_and_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NewsListProgressbarAndErrorBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so the error can name the missing view.
    int id;
    // The TextView is checked before the progress bar, so when both are absent the message names
    // m_news_loading_failed.
    missingId: {
      id = R.id.m_news_loading_failed;
      TextView mNewsLoadingFailed = ViewBindings.findChildViewById(rootView, id);
      if (mNewsLoadingFailed == null) {
        break missingId;
      }

      id = R.id.m_news_progressbar;
      // The result is cast to ProgressBar on assignment, so a view of another class at this id
      // throws ClassCastException rather than the missing-view error.
      ProgressBar mNewsProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (mNewsProgressbar == null) {
        break missingId;
      }

      return new NewsListProgressbarAndErrorBinding((RelativeLayout) rootView, mNewsLoadingFailed,
          mNewsProgressbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private NewsListProgressbarAndErrorBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView mNewsLoadingFailed, @NonNull ProgressBar mNewsProgressbar) {
    this.rootView = rootView;
    this.mNewsLoadingFailed = mNewsLoadingFailed;
    this.mNewsProgressbar = mNewsProgressbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
