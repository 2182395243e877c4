/*
 * Firebase messaging entry point: incoming messages go to the shared notifications manager, and
 * token refreshes are saved to the preferences PushNotificationRegisterer reads before the manager
 * updates the registration.
 */
package fi.selbenix.maggio.library.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Provider

internal class RichiePushFirebaseMessagingService : FirebaseMessagingService() {

    private val notificationsManager = Provider.`static`.notificationsManager

    override fun onMessageReceived(message: RemoteMessage) {
        notificationsManager.processMessage(message)
    }

    /**
     * A changed token becomes current and the old one is marked for deregistration; with no
     * previous token, putting null removes the pending key.
     */
    override fun onNewToken(newToken: String) {
        val preferences = AndroidVersionUtils.legacyPreferences(this)
        val previousToken = preferences.getString(TOKEN_KEY, null)
        preferences.edit().putString(TOKEN_KEY, newToken).apply()
        if (previousToken != newToken) {
            preferences.edit().putString(PENDING_FOR_DEREGISTER_TOKEN_KEY, previousToken).apply()
        }
        notificationsManager.updateRegistration()
    }

    companion object {
        const val TOKEN_KEY = "push_instance_token"
        const val PENDING_FOR_DEREGISTER_TOKEN_KEY = "pending_token"
    }
}
