/*
 * Reads an article id from an intent's extras and opens it through the news article opener, tagged
 * with a navigation source. checkArticleFromIntent and getPublisherItemIdFromIntent only read the
 * same publisher-item-id extra, while openArticleFromIntent also works out where the open came
 * from and shows a toast when loading fails.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.widget.Toast

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource

class IntentArticleOpener(
    private val context: Context,
    private val newsArticleOpener: NewsArticleOpener
) {
    /**
     * True only when extras exist and hold a non-null publisher-item-id string.
     */
    fun checkArticleFromIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        val articleId = extras.getString("publisher-item-id")
        return articleId != null
    }

    fun getPublisherItemIdFromIntent(intent: Intent): String? {
        val extras = intent.extras ?: return null
        return extras.getString("publisher-item-id")
    }

    /**
     * Calls completion with false, without opening anything, if the extras or the id are missing;
     * otherwise completion gets the opener's success result.
     */
    fun openArticleFromIntent(intent: Intent, completion: (Boolean) -> Unit) {
        val extras = intent.extras
        if (extras == null) {
            completion(false)
            return
        }

        val articleId = extras.getString("publisher-item-id")
        if (articleId == null) {
            completion(false)
            return
        }

        // Android 13 (TIRAMISU) added the typed getParcelable overload; older versions use the
        // untyped call and a safe cast, which gives null on a mismatched type.
        val notificationDescription =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getParcelable(
                    "notification_description",
                    NotificationAlertDescription::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                extras.getParcelable<Parcelable>(
                    "notification_description"
                ) as? NotificationAlertDescription
            }

        // An intent-source extra picks the source; without it, a saved-article-source extra is
        // used, or else a push notification carrying the description's data or an empty map.
        val source: NavigationSource = when (
            extras.get("intent-source") as? IntentSource
        ) {
            null -> {
                extras.get("saved-article-source") as? NavigationSource
                    ?: run {
                        NavigationSource.PushNotification(
                            notificationDescription?.data ?: emptyMap()
                        )
                    }
            }
            // A notification intent that lacks a description still opens, with a warning logged
            // and empty data.
            IntentSource.NOTIFICATION -> {
                (notificationDescription?.data ?: null).apply {
                    if (this == null) {
                        Log.warn(
                            "Notification intent but no KEY_NOTIFICATION_DESCRIPTION found"
                        )
                    }
                }.let { data ->
                    NavigationSource.PushNotification(data ?: emptyMap())
                }
            }
            IntentSource.UNIVERSAL_LINK -> {
                NavigationSource.UniversalLink
            }
        }

        newsArticleOpener
            .openArticleId(
                id = articleId,
                groupId = null,
                openEvent = source,
                addToBackStack = true,
                animated = true,
                completion = { success ->
                    if (!success) {
                        Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT)
                            .show()
                    }
                    completion.invoke(success)
                }
            )
    }
}
