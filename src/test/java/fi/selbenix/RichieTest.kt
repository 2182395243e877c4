package fi.selbenix

import android.app.Application
import android.content.Context
import fi.selbenix.editions.EditionsTestBackend
import org.junit.After
import org.junit.Assert.assertEquals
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
        backend.stop()
    }

    @Test
    fun editionsAreHandedBackInitializedFromTheDownloadedAppConfig() {
        backend.serve()
        val editions = backend.startEditions()

        assertEquals("fi.example.daily", Regex("bundle_identifier=([^&]*)").find(backend.server.received("/config/v1").first().query)!!.groupValues[1])
        val stored = context.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE).all
        assertTrue(stored.values.any { it.toString().contains("daily-app") })
        var updated: Boolean? = null
        editions.updateFeed { updated = it }
        backend.waitUntil { updated != null }
        assertEquals(true, updated)
        assertEquals(1, backend.server.received("/catalog/org.sqlite3").size)
    }
}
