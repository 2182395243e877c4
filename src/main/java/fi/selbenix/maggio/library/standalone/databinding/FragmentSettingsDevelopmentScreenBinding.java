/*
 * Holds the single ComposeView of the development settings screen, under a LinearLayout root. The
 * inflate overloads end in bind. Because only one child is needed, bind throws directly when that
 * view is absent instead of breaking out of a labelled block as the multi-view bindings do.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class FragmentSettingsDevelopmentScreenBinding
    implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The one child this binding exposes. It is always set, because bind throws before constructing
   * the binding if it is missing.
   */
  @NonNull
  public final ComposeView composeView;

  private FragmentSettingsDevelopmentScreenBinding(@NonNull LinearLayout rootView,
      @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsDevelopmentScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsDevelopmentScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is not attached here, so bind always receives the inflated layout root rather than
    // the parent.
    View root = inflater.inflate(R.layout.fragment_settings_development_screen, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsDevelopmentScreenBinding bind(@NonNull View rootView) {
    int id = R.id.compose_view;
    ComposeView composeView = (ComposeView) ViewBindings.findChildViewById(rootView, id);
    if (composeView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(
          rootView.getResources().getResourceName(id)));
    }

    // The LinearLayout cast happens only after the ComposeView is found, so a wrong root type
    // surfaces after the lookup succeeds.
    return new FragmentSettingsDevelopmentScreenBinding((LinearLayout) rootView, composeView);
  }
}
