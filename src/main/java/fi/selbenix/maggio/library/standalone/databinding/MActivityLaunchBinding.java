/*
 * Holds the launch screen's views: a progress bar and a connection-error text, under a
 * LinearLayout root. The inflate overloads end in bind. bind looks up the two ids in order and
 * either returns a binding with both fields set or throws naming the first id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MActivityLaunchBinding
    implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Set to a non-null view by bind, which checks it before the progress bar.
   */
  @NonNull
  public final TextView launchActivityConnectionError;

  @NonNull
  public final ProgressBar launchActivityProgressBar;

  private MActivityLaunchBinding(@NonNull LinearLayout rootView,
      @NonNull TextView launchActivityConnectionError,
      @NonNull ProgressBar launchActivityProgressBar) {
    this.rootView = rootView;
    this.launchActivityConnectionError = launchActivityConnectionError;
    this.launchActivityProgressBar = launchActivityProgressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation, so bind gets the layout root and not the
    // parent.
    View root = inflater.inflate(R.layout.m_activity_launch, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since addView is called on it.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MActivityLaunchBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    missingId: {
      // id is set before each lookup. If both views are missing, the message names
      // launch_activity_connection_error, since it is tried first.
      id = R.id.launch_activity_connection_error;
      TextView launchActivityConnectionError = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (launchActivityConnectionError == null) {
        break missingId;
      }

      id = R.id.launch_activity_progress_bar;
      ProgressBar launchActivityProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (launchActivityProgressBar == null) {
        break missingId;
      }

      // The root must be a LinearLayout. The cast runs only after both children are found.
      return new MActivityLaunchBinding((LinearLayout) rootView, launchActivityConnectionError,
          launchActivityProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
