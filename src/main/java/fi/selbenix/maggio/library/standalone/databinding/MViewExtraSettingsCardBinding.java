/*
 * Binds the m_view_extra_settings_card layout, whose root is a FrameLayout, exposing two
 * LinearLayout containers and two TextViews as public final fields. inflate builds the tree and
 * delegates to bind. bind looks the four children up in a fixed order and constructs the binding
 * only when all are found. Callers read the fields directly, and the binding keeps no state beyond
 * these view references.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MViewExtraSettingsCardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout extraSettingsButtonContainer;

  @NonNull
  public final TextView extraSettingsTitle;

  @NonNull
  public final LinearLayout mExtraSettingsCardViewContainer;

  @NonNull
  public final TextView settingsItemGroupDescription;

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MViewExtraSettingsCardBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so the error can name the missing view.
    int id;
    // Lookups run in the order button container, title, card container, description. The first one
    // that returns null ends the block and later ids are never checked, so if both the title and
    // the description are missing, the error names only extra_settings_title.
    missingId: {
      id = R.id.extra_settings_button_container;
      LinearLayout extraSettingsButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (extraSettingsButtonContainer == null) {
        break missingId;
      }

      id = R.id.extra_settings_title;
      TextView extraSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (extraSettingsTitle == null) {
        break missingId;
      }

      id = R.id.m_extra_settings_card_view_container;
      LinearLayout mExtraSettingsCardViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mExtraSettingsCardViewContainer == null) {
        break missingId;
      }

      id = R.id.settings_item_group_description;
      TextView settingsItemGroupDescription = ViewBindings.findChildViewById(rootView, id);
      if (settingsItemGroupDescription == null) {
        break missingId;
      }

      // rootView must itself be a FrameLayout. Any other root type fails this cast with
      // ClassCastException, and only after all four children were found.
      return new MViewExtraSettingsCardBinding((FrameLayout) rootView,
          extraSettingsButtonContainer, extraSettingsTitle, mExtraSettingsCardViewContainer,
          settingsItemGroupDescription);
    }
    // getResourceName gives the id in package:type/entry form and throws
    // Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private MViewExtraSettingsCardBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout extraSettingsButtonContainer, @NonNull TextView extraSettingsTitle,
      @NonNull LinearLayout mExtraSettingsCardViewContainer,
      @NonNull TextView settingsItemGroupDescription) {
    this.rootView = rootView;
    this.extraSettingsButtonContainer = extraSettingsButtonContainer;
    this.extraSettingsTitle = extraSettingsTitle;
    this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
    this.settingsItemGroupDescription = settingsItemGroupDescription;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
