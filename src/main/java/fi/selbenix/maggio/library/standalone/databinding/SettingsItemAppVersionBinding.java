/*
 * Binds the settings_item_app_version layout, whose root is itself a single TextView. There are no
 * children to look up, so bind only checks and casts the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

public final class SettingsItemAppVersionBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView appVersionTextView;

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsItemAppVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_item_app_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsItemAppVersionBinding bind(@NonNull View rootView) {
    // Unlike the bindings that search for children, a null root is checked explicitly here and
    // reported by name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // rootView and appVersionTextView end up as the same object. A root that is not a TextView
    // throws ClassCastException here.
    TextView appVersionTextView = (TextView) rootView;

    return new SettingsItemAppVersionBinding((TextView) rootView, appVersionTextView);
  }

  private SettingsItemAppVersionBinding(@NonNull TextView rootView,
      @NonNull TextView appVersionTextView) {
    this.rootView = rootView;
    this.appVersionTextView = appVersionTextView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }
}
