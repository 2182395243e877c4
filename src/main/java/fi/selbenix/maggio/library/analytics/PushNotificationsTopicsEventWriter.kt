/*
 * Builds push notification analytics events and writes them straight to LibraryAnalytics. Each
 * top-level function creates an Event named by one of the event-name constants. It then attaches
 * values under the attribute-key constants: the master switch state, a topic's ID and selection,
 * or the token with the subscribed topics joined into one string.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"
const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"
const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"
const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"

const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"

const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"

const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"

fun onMasterSwitchChange(turnedOn: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, turnedOn)

    LibraryAnalytics.write(event)
}

fun onTopicDidChangeSelection(topicId: String, selected: Boolean) {
    val event = Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
        .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, selected)

    LibraryAnalytics.write(event)
}

/**
 * Topics are sent as a single string, not an array, through topicsToString.
 */
fun sendNotificationsSubscriptionStatus(notificationToken: String, subscribedTopics: Array<String>?) {
    val event = Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
        .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
        .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, subscribedTopics.topicsToString())

    LibraryAnalytics.write(event)
}

/**
 * Null and empty arrays both give an empty string. Otherwise the topics are sorted and
 * comma-joined, so ["sport", "news"] gives "news,sport".
 */
private fun Array<String>?.topicsToString(): String {
    return this?.let {
        if (it.size != 0) {
            // A sorted copy keeps the joined order independent of the input order
            it.sortedArray().joinToString(separator = ",")
        } else {
            ""
        }
    } ?: ""
}
