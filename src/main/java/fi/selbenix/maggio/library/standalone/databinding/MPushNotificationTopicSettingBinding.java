/*
 * Binds the m_push_notification_topic_setting layout, a LinearLayout root with a description
 * TextView and a SwitchCompat. inflate builds the row, and bind resolves both views by id. bind
 * returns a binding only when both exist and otherwise throws a NullPointerException that names
 * the missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

@SuppressWarnings("checkstyle:AvoidStarImport")
public final class MPushNotificationTopicSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pushNotificationTopicDescription;

  @NonNull
  public final SwitchCompat pushNotificationTopicSwitch;

  /**
   * Reached only from bind, with both views already checked for null.
   */
  private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView pushNotificationTopicDescription,
      @NonNull SwitchCompat pushNotificationTopicSwitch) {
    this.rootView = rootView;
    this.pushNotificationTopicDescription = pushNotificationTopicDescription;
    this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind receives the row's own LinearLayout root, not the
    // parent. A non-null parent is required when attachToParent is true.
    View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Example: with the description present but the switch absent, the first check passes, id
      // becomes R.id.push_notification_topic_switch, and the second break leaves the block with
      // that id.
      id = R.id.push_notification_topic_description;
      TextView pushNotificationTopicDescription = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicDescription == null) {
        break missingId;
      }

      id = R.id.push_notification_topic_switch;
      SwitchCompat pushNotificationTopicSwitch = ViewBindings.findChildViewById(rootView, id);
      if (pushNotificationTopicSwitch == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException for any other root type, after both
      // views were found.
      return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
          pushNotificationTopicDescription, pushNotificationTopicSwitch);
    }
    // Only a break gets here, so id is whichever of the two lookups returned null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
