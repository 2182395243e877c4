/*
 * Binds the settings_item_button layout: a LinearLayout root containing a Button, a TextView with
 * id cancel_button, a ProgressBar, and a LinearLayout with id progress_container. inflate builds
 * the tree and passes it to bind. bind resolves the four children in that order and creates the
 * binding only when all are present. The fields are public and final, so callers use them
 * directly.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class SettingsItemButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public static SettingsItemButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the inflated root rather than the parent, while a non-null
    // parent still supplies the root's layout params; the add below then attaches it.
    View root = inflater.inflate(R.layout.settings_item_button, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemButtonBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.cancel_button;
      // Typed as a TextView, so any TextView subclass at this id binds. A view of another type
      // fails with ClassCastException on assignment instead of the missing-view error.
      TextView cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_container;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout is noticed only after every
      // child lookup succeeded.
      return new SettingsItemButtonBinding((LinearLayout) rootView, button, cancelButton,
          progressBar, progressContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private SettingsItemButtonBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull TextView cancelButton, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer) {
    this.rootView = rootView;
    this.button = button;
    this.cancelButton = cancelButton;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
