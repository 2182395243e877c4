package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Push notifications: tapped
 *
 * Event written when a user taps on a push notification.
 *
 * Push-related attributes, present when tap info is available:
 * ● analyticsId: Publisher Item ID of the article.
 * ● wasFound: whether the article was found.
 * ● push_notification: the data of the push notification.
 */
const val PUSH_NOTIFICATIONS_TAPPED = "Push notifications: tapped"
const val PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID = "analyticsId"
const val PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND = "wasFound"

fun userDidTapAPushNotification(info: PushArticleTapInfo?) {
    var event = Event.create(PUSH_NOTIFICATIONS_TAPPED)
    if (info != null) {
        event = event.withAttribute(PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID, info.publisherItemId)
            .withAttribute(PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND, info.wasFound)
            .withAttribute("push_notification", info.data)
    }
    LibraryAnalytics.write(event)
}
