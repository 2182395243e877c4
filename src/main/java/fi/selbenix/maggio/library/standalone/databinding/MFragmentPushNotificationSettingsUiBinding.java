/*
 * Binds the push notification settings screen: a LinearLayout root with a close button, a master
 * switch, a topics description and a topics RecyclerView. bind looks up those four children by ID.
 * It reuses the root itself as the dark background field, because the child lookup searches only
 * beneath the root and could never return the root. The first missing child produces a
 * NullPointerException naming its ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

public final class MFragmentPushNotificationSettingsUiBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Button mPushNotificationSettingsCloseButton;
    /**
     * Always the same object as rootView, since the constructor is private and its only caller,
     * bind, passes the root for both.
     */
    @NonNull
    public final LinearLayout mPushNotificationSettingsUiDarkBackground;
    @NonNull
    public final SwitchCompat pushNotificationsUiMasterSwitch;
    @NonNull
    public final TextView pushNotificationsUiTopicsDescription;
    @NonNull
    public final RecyclerView pushNotificationsUiTopicsList;

    @NonNull
    public static MFragmentPushNotificationSettingsUiBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return MFragmentPushNotificationSettingsUiBinding.inflate(layoutInflater, null, false);
    }

    @NonNull
    public View getRoot() {
        return this.getRoot_2();
    }

    @NonNull
    public static MFragmentPushNotificationSettingsUiBinding inflate(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // The parent supplies layout params only; the view is attached to it by hand when
        // attachToParent is true, which then requires a non-null parent.
        View view = layoutInflater.inflate(R.layout.m_fragment_push_notification_settings_ui, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(view);
        }
        return MFragmentPushNotificationSettingsUiBinding.bind(view);
    }

    @NonNull
    public LinearLayout getRoot_2() {
        return this.rootView;
    }

    private MFragmentPushNotificationSettingsUiBinding(@NonNull LinearLayout rootView, @NonNull Button mPushNotificationSettingsCloseButton, @NonNull LinearLayout mPushNotificationSettingsUiDarkBackground, @NonNull SwitchCompat pushNotificationsUiMasterSwitch, @NonNull TextView pushNotificationsUiTopicsDescription, @NonNull RecyclerView pushNotificationsUiTopicsList) {
        this.rootView = rootView;
        this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
        this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
        this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
        this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
        this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
    }

    @NonNull
    public static MFragmentPushNotificationSettingsUiBinding bind(@NonNull View view) {
        SwitchCompat switchCompat;
        TextView textView;
        RecyclerView recyclerView;
        // The four lookups run in the order close button, master switch, topics description,
        // topics list, and id stops at the first that returned null.
        int id = R.id.m_push_notification_settings_close_button;
        Button button = ViewBindings.findChildViewById(view, id);
        if (button != null && (switchCompat = ViewBindings.findChildViewById(view, id = R.id.push_notifications_ui_master_switch)) != null && (textView = ViewBindings.findChildViewById(view, id = R.id.push_notifications_ui_topics_description)) != null && (recyclerView = ViewBindings.findChildViewById(view, id = R.id.push_notifications_ui_topics_list)) != null) {
            // The dark background argument is the cast root, not a lookup result, so it can never
            // be reported missing. If the root is not a LinearLayout, the cast fails before
            // construction.
            return new MFragmentPushNotificationSettingsUiBinding((LinearLayout)view, button, (LinearLayout)view, switchCompat, textView, recyclerView);
        }
        // For example, if only the topics list is absent, id last held
        // push_notifications_ui_topics_list and the message names that entry.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
