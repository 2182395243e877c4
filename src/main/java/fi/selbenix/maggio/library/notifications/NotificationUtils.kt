package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Sets up the notification channels the app posts to (Android 8 and later have channels).
 */
object NotificationUtils {
    /**
     * Creates the channel, or updates its name. A channel with [hasMessagingAppearance] pops up on the screen
     * like a message does; others only show in the status bar and the notification shade.
     */
    fun configureNotificationChannel(
        context: Context,
        channelId: String,
        channelName: String,
        hasMessagingAppearance: Boolean,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val importance = if (hasMessagingAppearance) {
            NotificationManager.IMPORTANCE_HIGH
        } else {
            NotificationManager.IMPORTANCE_DEFAULT
        }
        val channel = NotificationChannel(channelId, channelName, importance)
        notificationManager(context).createNotificationChannel(channel)
    }

    fun deleteNotificationChannel(context: Context, channelId: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        notificationManager(context).deleteNotificationChannel(channelId)
    }

    private fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
