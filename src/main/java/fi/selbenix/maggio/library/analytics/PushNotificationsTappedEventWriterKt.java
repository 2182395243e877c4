package fi.selbenix.maggio.library.analytics;

import androidx.annotation.Nullable;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

public final class PushNotificationsTappedEventWriterKt {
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
    public static final String PUSH_NOTIFICATIONS_TAPPED = "Push notifications: tapped";
    public static final String PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID = "analyticsId";
    public static final String PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND = "wasFound";

    public static final void userDidTapAPushNotification(@Nullable PushArticleTapInfo info) {
        Event event = Event.Companion.create("Push notifications: tapped");
        if (info != null) {
            event = event.withAttribute(PUSH_NOTIFICATIONS_TAPPED_ANALYTICS_ID, info.getPublisherItemId()).withAttribute(PUSH_NOTIFICATIONS_TAPPED_WAS_FOUND, Boolean.valueOf(info.getWasFound())).withAttribute("push_notification", info.getData());
        }
        LibraryAnalytics.INSTANCE.write(event);
    }
}
