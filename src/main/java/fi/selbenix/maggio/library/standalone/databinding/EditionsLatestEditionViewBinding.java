/*
 * Holds the views of the latest-edition card: cover image, title, description, download/read
 * button, a loading frame and an optional divider. Both inflate overloads end in bind. bind
 * resolves five required views in a fixed order and throws for the first one missing. The divider
 * is looked up without a check, so a binding can be returned with divider set to null while every
 * other field is set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class EditionsLatestEditionViewBinding
    implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @Nullable
  public final View divider;

  @NonNull
  public final FrameLayout issueLoadingProgress;

  @NonNull
  public final ImageView latestEditionCover;

  @NonNull
  public final TextView latestEditionDescription;

  @NonNull
  public final Button latestEditionDownloadReadButton;

  @NonNull
  public final TextView latestEditionTitle;

  private EditionsLatestEditionViewBinding(@NonNull LinearLayout rootView,
      @Nullable View divider, @NonNull FrameLayout issueLoadingProgress,
      @NonNull ImageView latestEditionCover, @NonNull TextView latestEditionDescription,
      @NonNull Button latestEditionDownloadReadButton, @NonNull TextView latestEditionTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.issueLoadingProgress = issueLoadingProgress;
    this.latestEditionCover = latestEditionCover;
    this.latestEditionDescription = latestEditionDescription;
    this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
    this.latestEditionTitle = latestEditionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches the view. A non-null parent only supplies layout parameters, so
    // bind always receives the layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditionsLatestEditionViewBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // The divider is optional and may be absent from some layout variants.
      View divider = ViewBindings.findChildViewById(rootView, R.id.divider);

      // Required views are checked in this order, and id holds the one currently being tried. If
      // both the cover and the title are missing, the message names latest_edition_cover.
      id = R.id.issue_loading_progress;
      FrameLayout issueLoadingProgress = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (issueLoadingProgress == null) {
        break missingId;
      }

      id = R.id.latest_edition_cover;
      ImageView latestEditionCover = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionCover == null) {
        break missingId;
      }

      id = R.id.latest_edition_description;
      TextView latestEditionDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDescription == null) {
        break missingId;
      }

      id = R.id.latest_edition_download_read_button;
      // The cast requires that the view with this id be a Button. A view of another type fails
      // with ClassCastException rather than the missing-view error.
      Button latestEditionDownloadReadButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionDownloadReadButton == null) {
        break missingId;
      }

      id = R.id.latest_edition_title;
      TextView latestEditionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (latestEditionTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every required child is found, so a wrong root
      // type is reported after the lookups.
      return new EditionsLatestEditionViewBinding((LinearLayout) rootView, divider,
          issueLoadingProgress, latestEditionCover, latestEditionDescription,
          latestEditionDownloadReadButton, latestEditionTitle);
    }
    // id still holds the first required id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
