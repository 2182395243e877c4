/*
 * Tests the app config download against a StandInServer. Each download requests the config with
 * query parameters built from the app's bundle identifier and version, parses the JSON into an
 * editions config, stores it, and sends the answer's ETag as If-None-Match next time. setUp stores
 * the server's URL as a system property, fakes the installed version and configures the URL
 * provider before building the download. The download helper pumps the main looper until the
 * callback reports a result. The second test shows that a config that fails to parse is not stored
 * and that its ETag is not kept.
 */
package fi.selbenix.common.appconfig

import android.app.Application
import android.content.Context
import android.os.Looper
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppconfigDownloadTest {
    private val server = StandInServer()
    private lateinit var context: Application
    private lateinit var store: AppconfigStore<EditionsConfig>
    private lateinit var appconfigDownload: AppconfigDownload<EditionsConfig>

    @Before
    fun setUp() {
        // The property is cleared again in tearDown, so each test sees only its own server's
        // address.
        System.setProperty("TEST_RUNNER_SERVER_URL", server.begin())
        context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).apply {
            versionName = "1.2"
            @Suppress("DEPRECATION")
            versionCode = 42
        }
        // One preferences file is handed to both the store and the download, and it lives on
        // between the downloads of a single test.
        val preferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        store = AppconfigStore(EditionsConfig.serializer(), preferences)
        val networking = AppdataNetworkingImpl(context)
        UrlProvider.configure(context, "fi.example.app")
        appconfigDownload = AppconfigDownload(
            UrlProvider.getAppconfigUrl(), networking, networking, store, preferences, NetworkStateProvider(context)
        )
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("TEST_RUNNER_SERVER_URL")
    }

    /**
     * Starts the download and idles the main looper every 10 ms for up to 20 seconds until the
     * callback fires. A download that never reports a result fails the test instead of hanging it.
     */
    private fun download(): EtagDownload.Result {
        var result: EtagDownload.Result? = null
        appconfigDownload.download { result = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result ?: throw AssertionError("app config download did not complete")
    }

    private fun serveConfig(json: String, etag: String) {
        // A 200 answer carrying the given ETag header. Putting the same path again replaces what
        // it serves, which the second test relies on.
        server.put("/config/v1", 200, "application/json", json.toByteArray(), mapOf("ETag" to etag))
    }

    @Test
    fun downloadsParsesAndStoresTheConfigAndSendsItsEtagNextTime() {
        // unknown_key shows that keys the config type does not know are skipped, not a reason to
        // fail parsing.
        serveConfig(
            """{"richie_app_id": "app-1", "editions_issue_metadata_url": "https://cdn.example/meta",
               "editions_orgs": ["org-a", "org-b"], "unknown_key": 1}""",
            "\"v1\""
        )

        assertEquals(EtagDownload.Result.SUCCESS, download())

        val config = store.appconfig!!
        assertEquals("app-1", config.richieAppId)
        assertEquals("https://cdn.example/meta", config.editionsIssueMetadataUrl.toString())
        assertEquals(listOf("org-a", "org-b"), config.editionsOrgs)
        val request = server.received("/config/v1").single()
        assertEquals("GET", request.method)
        assertEquals(
            "bundle_identifier=fi.example.app&client_version=1.2&build_version=42&device_type=phone",
            request.query
        )
        // The first request has no stored ETag to send.
        assertNull(request.headers["if-none-match"])

        // The second download's result is not checked; only the ETag it sends back from the first
        // answer is.
        download()
        assertEquals("\"v1\"", server.received("/config/v1").last().headers["if-none-match"])
    }

    @Test
    fun configThatDoesNotParseFailsAndKeepsTheStoredOne() {
        serveConfig("""{"richie_app_id": "app-1", "editions_issue_metadata_url": "https://cdn.example/meta"}""", "\"v1\"")
        download()

        // This config lacks editions_issue_metadata_url, and the test expects that to make parsing
        // fail.
        serveConfig("""{"richie_app_id": "app-2"}""", "\"v2\"")
        assertEquals(EtagDownload.Result.FAILED, download())

        // The config stored by the first download survives the failed one.
        assertEquals("app-1", store.appconfig!!.richieAppId)
        // the ETag of the config that could not be used is not sent again
        serveConfig("""{"richie_app_id": "app-3", "editions_issue_metadata_url": "https://cdn.example/meta"}""", "\"v3\"")
        download()
        // No If-None-Match is sent at all, so after the failed parse neither "v2" nor the earlier
        // "v1" is sent.
        assertNull(server.received("/config/v1").last().headers["if-none-match"])
        assertEquals("app-3", store.appconfig!!.richieAppId)
    }
}
