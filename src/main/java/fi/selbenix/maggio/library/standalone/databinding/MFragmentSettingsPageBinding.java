/*
 * Binds the settings page layout: a LinearLayout root holding a busy overlay, a close button, a
 * RecyclerView and a toolbar. inflate builds the view tree and passes it to bind. bind looks up
 * the four children in order and either returns a filled instance or throws a NullPointerException
 * naming the first id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentSettingsPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout settingsBusyView;

  @NonNull
  public final Button settingsCloseButton;

  @NonNull
  public final RecyclerView settingsRecyclerView;

  @NonNull
  public final LinearLayout settingsToolbar;

  /**
   * Only bind calls this, and only after all four lookups have returned non-null views.
   */
  private MFragmentSettingsPageBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout settingsBusyView, @NonNull Button settingsCloseButton,
      @NonNull RecyclerView settingsRecyclerView, @NonNull LinearLayout settingsToolbar) {
    this.rootView = rootView;
    this.settingsBusyView = settingsBusyView;
    this.settingsCloseButton = settingsCloseButton;
    this.settingsRecyclerView = settingsRecyclerView;
    this.settingsToolbar = settingsToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MFragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater ignores the root's layout_ attributes, so the caller must
    // supply layout params if they matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MFragmentSettingsPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_fragment_settings_page, parent, false);
    // When true, the view is added with the params the inflater derived from parent; when false,
    // the caller is responsible for attaching it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MFragmentSettingsPageBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one breaks out to report its id.
    int id;
    missingId: {
      // Lookup order decides the error. With the busy view present but the close button absent, id
      // is R.id.settings_close_button at the break, and the recycler view and toolbar are never
      // searched.
      id = R.id.settings_busy_view;
      FrameLayout settingsBusyView = ViewBindings.findChildViewById(rootView, id);
      if (settingsBusyView == null) {
        break missingId;
      }

      id = R.id.settings_close_button;
      Button settingsCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsCloseButton == null) {
        break missingId;
      }

      id = R.id.settings_recycler_view;
      RecyclerView settingsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (settingsRecyclerView == null) {
        break missingId;
      }

      id = R.id.settings_toolbar;
      LinearLayout settingsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsToolbar == null) {
        break missingId;
      }

      return new MFragmentSettingsPageBinding((LinearLayout) rootView, settingsBusyView,
          settingsCloseButton, settingsRecyclerView, settingsToolbar);
    }
    // Reached only through a break, so id is always the most recent id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
