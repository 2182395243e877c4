/*
 * Picks the presenter for an incoming push payload: valid issue bookmarks go to
 * NotificationIssueBookmarkAlertPresenter, payloads with any key from
 * NotificationAlertDescription.dataKeys go to NotificationAlertPresenter, and anything else is
 * logged and dropped.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.common.notifications.NotificationAlertPresenter
import fi.selbenix.common.notifications.PushNotificationDataHandler

class NotificationDataForwarder(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(
        data: Map<String, String>,
        resourceIdentifier: Int,
        smallIconResource: Int,
        activityToLaunchClass: Class<out Activity>,
        priority: Int
    ) {
        var handler: PushNotificationDataHandler? = null

        // The bookmark test runs first, so a payload that also has alert keys is shown as a
        // bookmark.
        if (NotificationIssueBookmarkDescription.isValidIssueBookmark(data)) {
            handler = NotificationIssueBookmarkAlertPresenter(context)
        } else if (data.keys.any { it in NotificationAlertDescription.dataKeys }) {
            handler = NotificationAlertPresenter(context)
        } else {
            Log.warn("Could not handle notification")
        }

        // A new presenter is created on every call, and all arguments are forwarded unchanged.
        handler?.handleNotification(data, resourceIdentifier, smallIconResource, activityToLaunchClass, priority)
    }
}
