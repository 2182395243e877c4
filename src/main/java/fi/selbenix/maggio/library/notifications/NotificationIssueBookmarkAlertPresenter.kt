/*
 * Builds and posts a system notification for an issue-bookmark push payload; tapping it launches
 * the given activity with the issue extras that IntentIssueBookmarkOpener later checks and opens.
 * The payload is first parsed into NotificationIssueBookmarkDescription, and when that parse fails
 * nothing is posted.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.maggio.library.standalone.R

class NotificationIssueBookmarkAlertPresenter(val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(data: Map<String, String>,
        resourceIdentifier: Int,
        smallIconResource: Int,
        activityToLaunchClass: Class<out Activity>,
        priority: Int) {

        val description = NotificationIssueBookmarkDescription.create(data) ?: return

        // The channel id comes from a string resource, and the title is the application's label,
        // not a value from the payload.
        val notification = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
        notification.setSmallIcon(smallIconResource)
        notification.setContentTitle(context.getString(context.applicationInfo.labelRes))
        notification.setContentText(description.body)
        notification.setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
        notification.priority = priority
        notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notification.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        notification.setAutoCancel(true)

        val intent = Intent(context, activityToLaunchClass)
        // NEW_TASK allows starting from a non-activity context; CLEAR_TASK discards the existing
        // task so the launched activity starts as a new root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // The guid is preferred over the title; if neither is set, the intent carries no issue
        // extras and the bookmark check in IntentIssueBookmarkOpener will fail.
        if (description.issueGuid != null) {
            intent.putExtra("issue-guid", description.issueGuid)
            intent.putExtra("issue-page", description.issuePage)
        } else if (description.issueTitle != null) {
            intent.putExtra("issue-title", description.issueTitle)
            intent.putExtra("issue-product-tag", description.issueProductTag)
            intent.putExtra("issue-page", description.issuePage)
        }

        // The millisecond clock truncated to Int gives each notification its own PendingIntent
        // request code, so earlier notifications keep their own extras; two posted in the same
        // millisecond would share one.
        val uniqueRequestCode = System.currentTimeMillis().toInt()
        notification.setContentIntent(PendingIntent.getActivity(context, uniqueRequestCode, intent, PendingIntent.FLAG_IMMUTABLE))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting again with the same notificationIdentifier replaces the notification already
        // shown under that id.
        notificationManager.notify(description.notificationIdentifier, notification.build())

    }
}
