/*
 * Contract for handling a push payload map, given icon and title resources, an activity class and
 * a channel id.
 */
package fi.selbenix.common.notifications;

import android.app.Activity;

import java.util.Map;

public interface PushNotificationDataHandler {
    void handleNotification(Map<String, String> map, int iconResourceId, int titleResourceId,
                            Class<? extends Activity> notifyActivityClass, int channelId);
}
