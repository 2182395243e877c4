/*
 * Checks that starting the SDK and then asking for editions from two coroutines at once gives both
 * callers one and the same Editions object. It also checks that the app config request carries the
 * bundle identifier and that the downloaded config is stored in shared preferences. It then checks
 * that a feed update fetches the catalog exactly once.
 */
package fi.selbenix

import android.app.Application
import android.content.Context
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsTestBackend
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RichieTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = EditionsTestBackend(context)

    @After
    fun tearDown() {
        // @After runs even when the test fails, so the backend is stopped after every test.
        backend.stop()
    }

    @Test
    fun editionsAreHandedBackInitializedFromTheDownloadedAppConfig() {
        backend.serve()
        // The suspend form, from a coroutine of the host's main scope (the other tests start through the callback form)
        Richie.start("fi.example.daily", context)
        // Both variables are written only by the coroutines below and stay null until each call
        // returns.
        var handedBack: Editions? = null
        var handedBackToo: Editions? = null
        MainScope().launch { handedBack = Richie.editions(backend.noToken) }
        // A second caller while the app config still downloads gets the same editions and ad manager
        MainScope().launch { handedBackToo = Richie.editions(backend.noToken) }
        // Launching alone does not finish the coroutines, so the test waits until both have handed
        // back a value.
        backend.waitUntil { handedBack != null && handedBackToo != null }
        val editions = handedBack!!
        // This compares identity, not equality, so a second Editions built by the overlapping call
        // would fail here.
        assertSame(editions, handedBackToo)

        // The group takes the value up to the next parameter: for example,
        // "bundle_identifier=fi.example.daily&x=1" gives "fi.example.daily"; with no match, the !!
        // fails the test.
        assertEquals("fi.example.daily", Regex("bundle_identifier=([^&]*)").find(backend.server.received("/config/v1").first().query)!!.groupValues[1])
        val stored = context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE).all
        // Any key may hold the config, so only the stored values are searched.
        assertTrue(stored.values.any { it.toString().contains("daily-app") })
        var updated: Boolean? = null
        editions.updateFeed { updated = it }
        backend.waitUntil { updated != null }
        assertEquals(true, updated)
        // Exactly one catalog request is expected.
        assertEquals(1, backend.server.received("/catalog/org.sqlite3").size)
    }
}
