/*
 * Drives ReviewPromptManager directly. Each simulated launch records one app launch in the
 * tracker, then offers the manager a chance to show the prompt on a set-up activity, and the
 * number of dialogs shown so far is collected. The config asks for three launches within seven
 * days and thirty days between prompts.
 */
package fi.selbenix.maggio.library.reviews

import android.app.Activity
import android.app.Application
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReviewPromptManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val preferences = application.getSharedPreferences("review", 0)
    private val config = ReviewPromptConfig(
        minimumDaysBetweenPrompts = 30,
        editionsIssuesRead = 5,
        appLaunches = ReviewPromptAppLaunchesConfig(times = 3, periodDays = 7),
        textConfig = ReviewPromptTextConfig("Enjoying {{appname}}?", "Rate us", "Rate", "Later"),
    )
    private val manager = ReviewPromptManager(
        config, preferences, AppDebugInfoProvider({ application }, "agent", null, UserProfile.newInstance(application))
    )
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * The counts are cumulative, so a list such as [0, 0, 1] means the prompt came once, on the
     * third launch.
     */
    private fun promptsShownAfterEachLaunch(launches: Int): List<Int> = (1..launches).map {
        manager.tracker.onAppLaunch()
        manager.opportunityToDisplayPrompt(activity)
        ShadowDialog.getShownDialogs().size
    }

    @Test
    fun thePromptComesOnTheThirdLaunchInAWeekAndNotAgainWithinTheMinimumDays() {
        // The launches after the third all fall within the thirty days, so the count stays at 1.
        assertEquals(listOf(0, 0, 1, 1, 1, 1), promptsShownAfterEachLaunch(6))
    }

    @Test
    fun launchesOlderThanThePeriodAreNotCounted() {
        // two launches long ago, as the tracker keeps them
        val old = "[\"Mon, 1 Jan 2024 10:00:00 UTC\",\"Tue, 2 Jan 2024 10:00:00 UTC\"]"
        // These are stored under the tracker's key in its date format. Being outside the seven-day
        // period, they add nothing, so three new launches are still needed.
        preferences.edit().putString("richie.review_prompt.app_launches_2", old).commit()
        assertEquals(listOf(0, 0, 1), promptsShownAfterEachLaunch(3))
    }
}
