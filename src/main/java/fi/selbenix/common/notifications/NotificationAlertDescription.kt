package fi.selbenix.common.notifications

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A push notification shown as an alert: its [title] and [body], and the [data] it came with, which say what
 * tapping it opens (an article, a URL, a tab or an edition).
 */
@Parcelize
data class NotificationAlertDescription(val data: Map<String, String>) : Parcelable {

    val title: String?
        get() = data[KEY_TITLE]

    val body: String?
        get() = data[KEY_BODY]

    companion object : PushNotificationDataHandlerDataKeyProvider {
        private const val KEY_TITLE = "title"
        private const val KEY_BODY = "body"

        /**
         * The payload keys of an alert notification, read from the notification data.
         */
        override val dataKeys: List<String> = listOf(
            KEY_TITLE,
            KEY_BODY,
            "publisher-item-id",
            "external-browser-url",
            "tab-id",
            "issue-guid",
            "issue-title",
            "issue-product-tag",
            "issue-page",
        )
    }
}
