/*
 * Lists the notification data keys a handler reads, as NotificationAlertDescription's companion
 * does.
 */
package fi.selbenix.common.notifications

public interface PushNotificationDataHandlerDataKeyProvider {
    val dataKeys: List<String>
}
