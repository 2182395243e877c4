/*
 * Checks that intentWithExtras, which builds the library intent from a notification's tap intent,
 * keeps the bookmark's page as an int so that IntentIssueBookmarkOpener recognizes the intent.
 */
package fi.selbenix.maggio.library.ui

import android.app.Application
import android.content.Intent
import fi.selbenix.maggio.library.notifications.IntentIssueBookmarkOpener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LaunchIntentHandlerTest {
    @Test
    fun anIssueBookmarkNotificationKeepsItsPageOnTheWayToTheLibrary() {
        // the tap intent of an issue bookmark notification (NotificationIssueBookmarkAlertPresenter) carries the page as a number
        val tap = Intent().putExtra("issue-guid", "guid-1").putExtra("issue-page", 7)

        val library = intentWithExtras(RuntimeEnvironment.getApplication(), tap, null)

        // getIntExtra returns the default 0 for a page carried as a string, so reading 7 shows
        // that the int type survived.
        assertEquals(7, library.getIntExtra("issue-page", 0))
        assertTrue(IntentIssueBookmarkOpener().checkIssueBookmarkFromIntent(library))
    }
}
