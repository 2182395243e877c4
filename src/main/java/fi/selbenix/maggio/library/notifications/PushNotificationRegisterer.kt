/*
 * Keeps the server-side push registration for this install in step with the current Firebase
 * token, the topics the user profile enables, and the app, OS and sender details. The constructor
 * loads the last stored token and computes the active topics, then reruns
 * updateRegistrationIfNeeded on every emission of the profile's token observable. The messaging
 * service writes new and outgoing tokens into the preferences this class reads. Each run compares
 * fresh values with those kept in fields and preferences, registers only when something differs,
 * then deregisters any pending old token.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import fi.selbenix.common.Log
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.sendNotificationsSubscriptionStatus
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettings
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.disposables.CompositeDisposable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class PushNotificationRegisterer(
    private val context: Context,
    private val userProfile: UserProfile,
    private val pushNotificationConfigProvider: PushNotificationConfigProvider,
    private val preferences: SharedPreferences,
    private val notificationRequestHandler: NotificationRequestHandler,
    private val appInstallIdentifier: AppInstallIdentifier,
) {
    /**
     * Seeded from preferences so a token stored in an earlier session does not count as changed on
     * the first check.
     */
    private var currentToken: String? =
        preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
    /**
     * Starts null, so the first check counts as a user id change whenever the profile returns a
     * non-null external id.
     */
    private var currentExternalUserId: String? = null
    /**
     * Topic ids last reported to analytics; updated together with currentToken only when a
     * non-null token arrives with a token or topic change.
     */
    private var currentActiveTopics = emptyList<String>()
    private val disposeBag = CompositeDisposable()
    /**
     * Guards sendInitialStatusIfNotSent so the startup report happens at most once per instance.
     */
    private var initialStatusSentToAnalytics = false

    init {
        // Without a config the list stays empty until a later check finds both a config and a
        // token.
        pushNotificationConfigProvider.pushNotificationConfig
            ?.let { currentActiveTopics = currentActiveTopicsFromConfig(it) }
        userProfile.tokenObservable.subscribeBy(onNext = {
            updateRegistrationIfNeeded()
        }).disposeIn(disposeBag)
    }

    /**
     * A topic counts only with a non-null id and an enabled setting, and a named topic also needs
     * user-visible notifications on; e.g. named topic A auto-enabled and unnamed topic B
     * overridden to true give [B] when user-visible notifications are off.
     */
    private fun currentActiveTopicsFromConfig(pushNotificationsConfiguration: PushNotificationsConfiguration): List<String> {
        val profile = userProfile ?: return emptyList()
        val settings = PushNotificationSettings(profile, pushNotificationsConfiguration)
        val areUserVisiblePushNotificationsEnabled = settings
            .areUserVisiblePushNotificationsEnabled

        return pushNotificationsConfiguration.topics.mapNotNull {
            val id = it.id
            val isTopicEnabledByProfile = if (id != null) {
                settings.isTopicEnabled(id) && (it.name == null || areUserVisiblePushNotificationsEnabled)
            } else {
                Log.warn("null topic or null id found")
                false
            }
            if (isTopicEnabledByProfile) return@mapNotNull id
            null
        }
    }

    /**
     * Sends the same payload shape as registerToken but with an empty topics array and no sender
     * id; a JSON error is logged and nothing is sent.
     */
    private fun deregisterToken(
        token: String,
        applicationID: String?,
        userAgent: String?,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserID: String?,
        areNotificationsEnabled: Boolean
    ) {
        val deregisteredTopics = JSONArray()
        val data = JSONObject()
        try {
            data.put("app_id", applicationID)
            data.put("app_install_id", appInstallIdentifier.getId())
            data.put("firebase_registration_id", token)
            if (userAgent != null) {
                data.put("user_agent", userAgent)
            }
            data.put("topics", deregisteredTopics)
            data.put("version", version)
            if (externalUserID != null) {
                data.put("external_user_id", externalUserID)
            }
            data.put("notifications_enabled", areNotificationsEnabled)
        } catch (jsonEx: JSONException) {
            Log.error(jsonEx)
            return
        }
        Log.info("Deregistering push notification topics for token '" + token + "'")
        notificationRequestHandler.deregisterToken(data)
    }

    /**
     * Packs token, sender id, topics, install id, version and the optional user agent and external
     * user id into one JSON object for the handler; on a JSON error it logs and returns without
     * sending.
     */
    private fun registerToken(
        token: String,
        deviceGroupToken: String,
        applicationID: String?,
        userAgent: String?,
        activeTopics: List<String>,
        version: String,
        notificationRequestHandler: NotificationRequestHandler,
        externalUserID: String?,
        areNotificationsEnabled: Boolean
    ) {
        val activeTopicsJSONArray = JSONArray(activeTopics)
        val data = JSONObject()
        try {
            data.put("app_id", applicationID)
            data.put("app_install_id", appInstallIdentifier.getId())
            data.put("firebase_registration_id", token)
            data.put("firebase_sender_id", deviceGroupToken)
            if (userAgent != null) {
                data.put("user_agent", userAgent)
            }
            data.put("topics", activeTopicsJSONArray)
            data.put("version", version)
            if (externalUserID != null) {
                data.put("external_user_id", externalUserID)
            }
            data.put("notifications_enabled", areNotificationsEnabled)
        } catch (jsonEx: JSONException) {
            Log.error(jsonEx)
            return
        }
        Log.info("Registering push notification topics '" + activeTopics + "' for token '" + token + "'")
        notificationRequestHandler.registerToken(data)
    }

    /**
     * Reports the token and topics loaded at construction; with no stored token nothing is sent
     * but the flag is still set, and analytics failures are only logged.
     */
    private fun sendInitialStatusIfNotSent() {
        if (!initialStatusSentToAnalytics) {
            currentToken?.let {
                try {
                    sendNotificationsSubscriptionStatus(
                        it,
                        currentActiveTopics.toTypedArray()
                    )
                } catch (exception: Exception) {
                    Log.error("Error sending notification subscription status: ${exception.message}")
                }
            }
            initialStatusSentToAnalytics = true
        }
    }

    fun updateRegistrationIfNeeded() {
        // Runs first so the initial report uses the values held before the fields below are
        // overwritten.
        sendInitialStatusIfNotSent()

        val newToken =
            preferences.getString(RichiePushFirebaseMessagingService.TOKEN_KEY, null)
        val tokenToDeregister =
            preferences.getString(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY, null)
        // Without a config nothing is registered and a pending deregistration token stays in
        // preferences for a later call.
        val config = pushNotificationConfigProvider.pushNotificationConfig ?: return
        val applicationID = config.appId
        val userAgent = UserAgent.getUserAgent(context)
        val version = Librarian.getBuildVersion(context)
        val deviceGroupToken = context.getString(R.string.gcm_defaultSenderId)
        val activeTopics = currentActiveTopicsFromConfig(config)

        val tokenChanged = currentToken != newToken
        val topicsChanged =
            currentActiveTopics != activeTopics
        // Report the subscription status to analytics when the token or the topics change.
        if (newToken != null && (tokenChanged || topicsChanged)) {
            sendNotificationsSubscriptionStatus(
                newToken,
                activeTopics.toTypedArray()
            )
            currentToken = newToken
            currentActiveTopics = activeTopics
        }

        // Values saved at the last registration; on first run the defaults (0 and nulls) make the
        // checks below trigger a registration.
        val registeredOSVersion = preferences.getInt("os_version", 0)
        val registeredAppVersion = preferences.getString("app_version", null)
        val registeredSender = preferences.getString("firebase_sender_id", null)

        val appVersion = AndroidVersionUtils.packageInfo(context).versionName

        val osVersion = Build.VERSION.SDK_INT
        // E.g. after an OS update from SDK 33 to 34, 34 differs from the stored 33 and triggers a
        // registration that stores 34.
        val versionChanged = osVersion != registeredOSVersion
        // False after an app update or before any registration, which forces a registration.
        val isVersionValidForRegistration = appVersion == registeredAppVersion
        // Only checks that a sender id was ever stored, not that it equals deviceGroupToken.
        val deviceGroupChanged = registeredSender == null
        val externalUserId = userProfile.getExternalUserId()
        val userIdChanged = currentExternalUserId != externalUserId
        // Updated even when newToken is null, so a user id change seen without a token does not by
        // itself cause a later registration.
        currentExternalUserId = externalUserId
        if (newToken != null && (tokenChanged || topicsChanged || versionChanged || !isVersionValidForRegistration || deviceGroupChanged || userIdChanged)) {
            // Register the token again when anything sent to the server has changed.
            registerToken(
                newToken,
                deviceGroupToken,
                applicationID,
                userAgent,
                activeTopics,
                version!!,
                notificationRequestHandler,
                externalUserId,
                AndroidVersionUtils.areNotificationsEnabled(context)
            )
            // Saved after the request is handed to the handler, so the next check compares against
            // what was last sent.
            val edit = preferences.edit()
            edit.putInt("os_version", osVersion)
            edit.putString("app_version", appVersion)
            edit.putString("firebase_sender_id", deviceGroupToken)
            edit.apply()
        }
        // Runs whether or not a registration happened above.
        if (tokenToDeregister != null) {
            deregisterToken(
                tokenToDeregister,
                applicationID,
                userAgent,
                version!!,
                notificationRequestHandler,
                externalUserId,
                AndroidVersionUtils.areNotificationsEnabled(context)
            )
            // Cleared right after the request is handed off, so each pending token is attempted
            // once from here.
            preferences.edit().remove(RichiePushFirebaseMessagingService.PENDING_FOR_DEREGISTER_TOKEN_KEY).apply()
        }
    }
}
