/*
 * Reads and writes push preferences on the user profile against one configuration: a topic's state
 * comes from the profile's per-topic overrides, falling back to that topic's autoEnable flag.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationTopic
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.UserProfile

class PushNotificationSettings(
    private val userProfile: UserProfile,
    private val pushNotificationConfig: PushNotificationsConfiguration
) {
    private fun topicWithIdentifier(identifier: String): PushNotificationTopic? {
        return pushNotificationConfig.topics.firstOrNull {
            it.id == identifier
        }
    }

    var areUserVisiblePushNotificationsEnabled: Boolean
        get() = userProfile.areUserVisiblePushNotificationsEnabled
        set(enabled) {
            userProfile.areUserVisiblePushNotificationsEnabled = enabled
        }

    /**
     * An id missing from the config is always off, even with a stored override; for a known topic
     * an override of false beats autoEnable true.
     */
    fun isTopicEnabled(identifier: String): Boolean {
        topicWithIdentifier(identifier)?.also {
            return userProfile.pushTopicEnableOverrides?.get(it.id) ?: it.autoEnable
        }
        return false
    }

    fun setTopicEnabled(identifier: String, enabled: Boolean) {
        // Edits a copy and assigns the whole map back so the profile's setter receives it; other
        // overrides are kept.
        val modifiedMap = userProfile.pushTopicEnableOverrides?.toMutableMap() ?: mutableMapOf()
        modifiedMap[identifier] = enabled
        userProfile.pushTopicEnableOverrides = modifiedMap
    }
}
