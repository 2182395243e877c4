/*
 * Handles incoming push messages and triggers push registration updates. Both processMessage
 * overloads and updateRegistration first wait for the user profile's first app config emission
 * before acting. A Bundle is flattened into a map of task_id plus the provider's configured data
 * keys. A RemoteMessage has its notification body shown as a toast and its data map passed on.
 * processData then hands the map to a data handler that the config provider creates for each
 * message. Registration is delegated to PushNotificationRegisterer, and on Android 13+ the
 * notification permission prompt refreshes registration once it is answered.
 */
package fi.selbenix.maggio.library.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.collection.ArrayMap
import com.google.firebase.messaging.RemoteMessage
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import io.reactivex.Single

/**
 * "Backend" for the "Notifications" feature
 */
@Suppress("TooManyFunctions")
class NotificationsManager(
    private val context: Context,
    private val userProfile: UserProfile,
    private val preferences: SharedPreferences,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val toastPoster: ForegroundToastPoster,
    notificationRequestHandler: NotificationRequestHandler,
    appInstallIdentifier: AppInstallIdentifier
) {
    /**
     * Owns the registration logic; this class only triggers it through updateRegistrationIfNeeded.
     */
    private val registerer = PushNotificationRegisterer(
        context,
        userProfile,
        pushNotificationConfigProvider,
        preferences,
        notificationRequestHandler,
        appInstallIdentifier
    )

    fun processMessage(bundle: Bundle?) {
        getAppConfigIsAvailable()
            .subscribeBy(
                onSuccess = {
                    bundle?.let {
                        // The map always holds a task_id key plus one key per configured data key.
                        // getString yields null for absent keys, so missing values appear as null
                        // entries rather than being left out.
                        val map = ArrayMap<String, String?>(0)
                        map["task_id"] = bundle.getString("task_id")
                        for (key in pushNotificationConfigProvider.pushNotificationDataKeys) {
                            map[key] = bundle.getString(key)
                        }
                        // A null bundle makes the whole callback do nothing.
                        processData(map)
                    }
                })
    }
    fun processMessage(message: RemoteMessage) {
        getAppConfigIsAvailable()
            .subscribeBy(
                onSuccess = {
                    Log.info("Received push notification: $message")
                    processNotification(message.notification)
                    processData(message.data)
                }
            )
    }

    /**
     * take(1).singleOrError succeeds once the first app config is emitted, or errors if the
     * observable completes without emitting. The config value is discarded, leaving Unit.
     */
    private fun getAppConfigIsAvailable(): Single<Unit> = userProfile.appConfigObservable
        .take(1)
        .singleOrError()
        .map { }

    @Suppress("LongMethod")
    private fun handleNotification(data: Map<String, String?>) {
        val pushNotificationDataHandler = pushNotificationConfigProvider
                .createPushNotificationDataHandler(context)
        // Passes the channel id resource, small icon, LaunchActivity as the target and 0 to the
        // handler.
        pushNotificationDataHandler.handleNotification(
                data,
                R.string.default_notification_channel_id,
                R.drawable.issue_download_notification_small_icon,
                LaunchActivity::class.java,
                0
        )
    }

    private fun processData(data: Map<String, String?>?) {
        // A null map is logged and dropped.
        if (data == null) {
            Log.warn("Wrong data in FCM message")
            return
        }

        val token = preferences.getString("push_instance_token", null)
        val taskId = data["task_id"]

        // A missing token or task id is only logged, and handling continues either way.
        if (null == token) {
            Log.warn("No token stored available.")
        }
        if (null == taskId) {
            Log.warn("Notification id is missing from  message")
        }

        handleNotification(data)
    }

    private fun processNotification(message: RemoteMessage.Notification?) {
        val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig

        // A toast appears only when the message has a notification payload and a push config is
        // present.
        if (null != message && null != pushNotificationConfig) {
            showNotificationToast(message)
        }
    }

    fun checkNotificationFromBundle(bundle: Bundle?): Boolean {
        // True when the bundle carries task_id, the same key processMessage(Bundle) copies.
        return bundle?.getString("task_id") != null
    }

    /**
     * Per instance, so the prompt is launched at most once per manager even if the user denies it.
     */
    private var hasAskedForNotificationPermission: Boolean = false

    fun requestNotificationPermissionIfNeeded(activity: AppCompatActivity) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!AndroidVersionUtils.areNotificationsEnabled(activity) &&
                !hasAskedForNotificationPermission) {

                // registerForActivityResult throws once the activity has reached STARTED, so this
                // must be called earlier in the activity's lifecycle.
                val requestPermissionLauncher = activity.registerForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) {
                    // Runs whether the permission was granted or denied, so registration is
                    // re-evaluated in both cases.
                    updateRegistration()
                }
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)

                hasAskedForNotificationPermission = true
            }
        }
    }

    private fun showNotificationToast(notification: RemoteMessage.Notification) {
        // Posted to the main looper so the toast is shown from the main thread. A null body shows
        // nothing.
        Handler(Looper.getMainLooper()).post {
            notification.body?.let {
                toastPoster.post(it, Toast.LENGTH_LONG)
            }
        }
    }

    /**
     * Waits for app config, then lets the registerer decide whether any request needs sending.
     */
    fun updateRegistration() {
        getAppConfigIsAvailable()
            .subscribeBy(
                onSuccess = {
                    registerer.updateRegistrationIfNeeded()
                }
            )
    }
}
