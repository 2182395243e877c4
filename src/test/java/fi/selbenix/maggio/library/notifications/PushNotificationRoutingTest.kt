/*
 * Feeds push payloads through NotificationDataForwarder, as the notifications code does for a
 * received message, and checks what the shown notifications do when tapped. Each payload becomes a
 * notification in the shadowed NotificationManager. tapIntents pulls the Intent saved in each
 * notification's content PendingIntent. The tests then pass those intents to IntentUrlOpener or
 * IntentTabOpener, or read their extras, so each case follows a payload map to the URL, tab or
 * bookmark page it opens.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import fi.selbenix.maggio.library.standalone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushNotificationRoutingTest {
    /**
     * Built for each test instance; it is both the forwarder's context and the source of the
     * NotificationManager whose shadow records what was shown.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // What NotificationsManager hands the configured data handler for a received message.
    private fun deliver(data: Map<String, String>) =
        NotificationDataForwarder(activity).handleNotification(
            data,
            R.string.default_notification_channel_id,
            R.drawable.issue_download_notification_small_icon,
            Activity::class.java,
            0,
        )

    /**
     * Maps each shown notification to the Intent saved in its content PendingIntent, which is the
     * intent a tap would send.
     */
    private fun tapIntents(): List<Intent> =
        shadowOf(notificationManager).allNotifications.map { shadowOf(it.contentIntent).savedIntent }

    @Test
    fun aTappedNotificationOpensTheUrlOrTabItsPayloadNames() {
        deliver(mapOf("task_id" to "t1", "title" to "Breaking", "body" to "Read more", "external-browser-url" to "https://example.com/story"))
        // the presenter numbers a notification by the millisecond it is shown, as on a device where two don't come in one
        Thread.sleep(2)
        deliver(mapOf("task_id" to "t2", "body" to "New tab", "tab-id" to "sports"))

        val shown = shadowOf(notificationManager).allNotifications
        assertEquals(2, shown.size)
        // Sorting by hasExtra("tab-id") puts false before true, so the URL notification's tap
        // lands in urlTap and the tab one in tabTap, whatever order the manager lists them in.
        val (urlTap, tabTap) = tapIntents().sortedBy { it.hasExtra("tab-id") }
        assertEquals(Activity::class.java.name, urlTap.component!!.className)

        val urlOpener = IntentUrlOpener(activity)
        assertTrue(urlOpener.intentContainsExternalUrl(urlTap))
        urlOpener.openExternalUrlFromIntent(urlTap)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://example.com/story", browser.dataString)

        val openedTabs = mutableListOf<String>()
        val tabOpener = IntentTabOpener { openedTabs += it }
        // The URL payload had no "tab-id", so the tab opener declines its tap intent.
        assertEquals(false, tabOpener.checkTabIdFromIntent(urlTap))
        assertTrue(tabOpener.checkTabIdFromIntent(tabTap))
        tabOpener.openTabFromIntent(tabTap)
        assertEquals(listOf("sports"), openedTabs)
    }

    @Test
    fun anIssueBookmarkIsShownWithItsPageAndAnUnknownPayloadIsNot() {
        // This payload has only a task id and an unknown key, and the assertion shows that no
        // notification results from it.
        deliver(mapOf("task_id" to "t3", "foo" to "bar"))
        assertEquals(0, shadowOf(notificationManager).allNotifications.size)

        deliver(mapOf("task_id" to "t4", "body" to "Page 7", "issue-guid" to "guid-1", "issue-page" to "7"))
        val tap = tapIntents().single()
        // The page is handed on as a number: that is how the bookmark opener reads it.
        assertEquals("guid-1", tap.getStringExtra("issue-guid"))
        assertEquals(7, tap.getIntExtra("issue-page", 0))
    }
}
