package fi.selbenix.maggio.library.notifications

import android.content.Context
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

/**
 * Provides the push notification configuration of the user profile.
 */
public class PushNotificationConfigProvider(val userProfile: UserProfile) {

    val pushNotificationConfig: PushNotificationsConfiguration?
        get() = userProfile.pushNotificationsConfiguration

    fun createPushNotificationDataHandler(context: Context): PushNotificationDataHandler {
        return NotificationDataForwarder(context)
    }

    /**
     * Keys read from RemoteMessage.getData() to support push notifications with payloads.
     */
    val pushNotificationDataKeys: List<String>
        get() = NotificationAlertDescription.dataKeys
}
