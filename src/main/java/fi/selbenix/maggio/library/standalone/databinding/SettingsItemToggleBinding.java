/*
 * Binds the settings_item_toggle layout: a FrameLayout root with TextViews at
 * settings_item_toggle_description and settings_item_toggle_title, and a MultiToggle at
 * settings_item_toggle_toggle. inflate creates the tree and hands it to bind. bind finds the three
 * children in that order and builds the binding only when all exist. A missing child raises a
 * NullPointerException naming the first absent id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

public final class SettingsItemToggleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView settingsItemToggleDescription;

  @NonNull
  public final TextView settingsItemToggleTitle;

  @NonNull
  public final MultiToggle settingsItemToggleToggle;

  @NonNull
  public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither attached nor given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemToggleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_item_toggle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemToggleBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so the error can name the missing view.
    int id;
    missingId: {
      id = R.id.settings_item_toggle_description;
      TextView settingsItemToggleDescription = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemToggleDescription == null) {
        break missingId;
      }

      id = R.id.settings_item_toggle_title;
      TextView settingsItemToggleTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemToggleTitle == null) {
        break missingId;
      }

      id = R.id.settings_item_toggle_toggle;
      // findChildViewById is generic, so the result is cast to MultiToggle on assignment. A view
      // of another class at this id throws ClassCastException instead of the missing-view error.
      MultiToggle settingsItemToggleToggle = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemToggleToggle == null) {
        break missingId;
      }

      // The root cast happens last, so a root that is not a FrameLayout is noticed only after
      // every child lookup succeeded.
      return new SettingsItemToggleBinding((FrameLayout) rootView, settingsItemToggleDescription,
          settingsItemToggleTitle, settingsItemToggleToggle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private SettingsItemToggleBinding(@NonNull FrameLayout rootView,
      @NonNull TextView settingsItemToggleDescription, @NonNull TextView settingsItemToggleTitle,
      @NonNull MultiToggle settingsItemToggleToggle) {
    this.rootView = rootView;
    this.settingsItemToggleDescription = settingsItemToggleDescription;
    this.settingsItemToggleTitle = settingsItemToggleTitle;
    this.settingsItemToggleToggle = settingsItemToggleToggle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
