/*
 * Routes an incoming Intent to the first handler whose extras it recognises and reports a
 * push-notification tap when the intent is marked as coming from a notification. Each checkIntent
 * call builds fresh opener objects and reads the source marker and notification description once.
 * It then tries the openers in a fixed priority order: article, issue bookmark, tab, section URL,
 * external URL, section asset. The first match opens and returns, and only when none matches are
 * the raw extras given to the notifications manager.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.PushArticleTapInfo
import fi.selbenix.maggio.library.analytics.userDidTapAPushNotification
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * A null newsArticleProvider removes the article step entirely, and a null notificationManager
 * removes the final fallback; the three lambdas are handed to the tab, section-URL and
 * section-asset openers.
 */
class IntentChecker(
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val notificationManager: NotificationsManager?,
    private val showTab: (tabId: String) -> Unit,
    private val openSectionUrl: (result: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val openSectionAsset: (sectionAssetName: String) -> Unit,
) {

    fun checkIntent(intent: Intent) {
        // Built only when a provider exists; otherwise newsArticleOpener is null and the article
        // check below is skipped.
        val newsArticleOpener = newsArticleProvider?.let {
            IntentArticleOpener(
                activity,
                NewsArticleOpener(it, userProfile, activity, remoteArticlesPresenter)
            )
        }
        // From API 33 the typed getter is used; older versions use the untyped getter with a safe
        // cast, so a value of another type yields null instead of throwing.
        val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("intent-source", IntentSource::class.java)
        } else {
            intent.getSerializableExtra("intent-source") as? IntentSource
        }
        val notificationDescription = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("notification_description", NotificationAlertDescription::class.java)
        } else {
            intent.getParcelableExtra<Parcelable?>("notification_description") as? NotificationAlertDescription
        }
        val intentIssueBookmarkOpener = IntentIssueBookmarkOpener()
        val intentTabOpener = IntentTabOpener(showTab)
        val intentSectionUrlOpener = IntentSectionUrlOpener(openSectionUrl)
        val intentUrlOpener = IntentUrlOpener(activity)
        val intentSectionAssetOpener = IntentSectionAssetOpener(openSectionAsset)

        // Articles are checked first, so an intent carrying both article extras and, say, a tab-id
        // opens only the article.
        newsArticleOpener?.run {
            if (checkArticleFromIntent(intent)) {
                // The tap is reported from the callback once opening reports back; a missing
                // publisher id becomes "unknownId" and missing description data becomes an empty
                // map.
                openArticleFromIntent(intent) { shared ->
                    val remoteArticleId = getPublisherItemIdFromIntent(intent) ?: "unknownId"
                    if (source == IntentSource.NOTIFICATION) {
                        val description = notificationDescription?.data ?: emptyMap()
                        userDidTapAPushNotification(
                            PushArticleTapInfo(
                                remoteArticleId,
                                shared,
                                description
                            )
                        )
                    }
                }
                // run is inline, so this returns from checkIntent itself and no later opener is
                // tried.
                return
            }
        }
        // The remaining openers follow one pattern: open, report a tap with no article info when
        // the source is NOTIFICATION, then stop.
        if (intentIssueBookmarkOpener.checkIssueBookmarkFromIntent(intent)) {
            intentIssueBookmarkOpener.openIssueFromIntent(intent)
            if (source == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
            return
        }
        if (intentTabOpener.checkTabIdFromIntent(intent)) {
            intentTabOpener.openTabFromIntent(intent)
            if (source == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
            return
        }
        if (intentSectionUrlOpener.checkSectionUrlFromIntent(intent)) {
            intentSectionUrlOpener.openSectionUrlFromIntent(intent)
            if (source == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
            return
        }
        if (intentUrlOpener.intentContainsExternalUrl(intent)) {
            intentUrlOpener.openExternalUrlFromIntent(intent)
            if (source == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
            return
        }
        if (intentSectionAssetOpener.intentContainsSectionAsset(intent)) {
            intentSectionAssetOpener.openSectionAsset(intent)
            if (source == IntentSource.NOTIFICATION) {
                userDidTapAPushNotification(null)
            }
            return
        }
        // Reached only when no opener matched; processMessage always receives the extras, and the
        // tap is reported whenever checkNotificationFromBundle is true, without looking at the
        // source marker.
        notificationManager?.run {
            intent.extras?.let {
                processMessage(it)
                if (checkNotificationFromBundle(it)) {
                    userDidTapAPushNotification(null)
                }
            }
        }
    }
}
