/*
 * Turns a push payload into a system notification. The title and body come from
 * NotificationAlertDescription. Tapping the notification opens the given activity as a fresh task
 * carrying every payload entry plus the description. Nothing is kept between calls, so each
 * payload posts its own notification.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat

/**
 * Shows an alert push notification. Tapping it starts the given activity with the notification data as string
 * extras and the [NotificationAlertDescription] as "notification_description".
 */
class NotificationAlertPresenter(private val context: Context) : PushNotificationDataHandler {
    override fun handleNotification(
        data: Map<String, String>,
        resourceIdentifier: Int,
        smallIconResource: Int,
        activityToLaunchClass: Class<out Activity>,
        priority: Int
    ) {
        val description = NotificationAlertDescription(data)
        // With no title in the payload, the app's label is shown instead.
        val title = description.title ?: context.getString(context.applicationInfo.labelRes)

        // The string behind resourceIdentifier is used as the notification channel id.
        val notification = NotificationCompat.Builder(context, context.getString(resourceIdentifier))
        notification.setSmallIcon(smallIconResource)
        notification.setContentTitle(title)
        notification.setContentText(description.body)
        notification.setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
        notification.priority = priority
        notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notification.setAutoCancel(true)

        val intent = Intent(context, activityToLaunchClass)
        // CLEAR_TASK together with NEW_TASK ends the app's current task, so a tap starts the
        // activity as the only one in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        description.data.forEach { (key, value) -> intent.putExtra(key, value) }
        intent.putExtra("notification_description", description)

        // Milliseconds cut to Int serve as both the PendingIntent request code and the
        // notification id, so a later notification normally neither replaces an earlier one nor
        // shares its intent.
        val uniqueRequestCode = System.currentTimeMillis().toInt()
        notification.setContentIntent(PendingIntent.getActivity(context, uniqueRequestCode, intent, PendingIntent.FLAG_IMMUTABLE))

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(uniqueRequestCode, notification.build())
    }
}
