package fi.selbenix.common.urldownload

import fi.selbenix.waitOnMainLooper
import android.app.Application
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.standin.StandInServer
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Tests the URL download queue against a StandInServer. One test shows that a download whose
 * connection is refused is retried with a new network request and completes once a server listens
 * on that port. The other sends a PUT with a JSON body through the Rx single factory and reads the
 * status and headers of the answer. Both wait by pumping the main looper until their callback has
 * set a value.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class URLDownloadQueueTest {
    private val queue = URLDownloadQueue("test queue", RuntimeEnvironment.getApplication())
    private var server: StandInServer? = null

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * Waits up to 20 seconds through the shared main-looper helper.
     */
    private fun awaitOnMainLooper(condition: () -> Boolean) = waitOnMainLooper(20_000, condition)

    @Test
    fun aDownloadWhoseConnectionFailsIsRetriedAndCompletes() {
        // Binding port 0 and closing the socket at once yields a free port that nothing listens
        // on, so the first attempt's connection is refused.
        val port = ServerSocket(0).use { it.localPort }
        val download = queue.getUrlDownloadFactory().downloadToMemory(URL("http://127.0.0.1:$port/feed.json"))
        var outcome: Pair<Boolean, Exception?>? = null
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                outcome = Pair(success, e)
            }
        })

        queue.queueDownload(download)
        // Waits until the first attempt has made its network request, so the server only starts
        // after that attempt.
        awaitOnMainLooper { download.networkRequest != null }
        val firstRequest = download.networkRequest
        // nothing listens yet: the first attempt is refused, the retry comes a second later
        Thread.sleep(500)
        // The server binds the port that was found free at the start of the test.
        server = StandInServer(null, port).apply {
            begin()
            put("/feed.json", "application/json", """{"articles": []}""")
        }

        awaitOnMainLooper { outcome != null }
        assertEquals(Pair(true, null), outcome)
        // A different request object shows that the download was retried and the first request did
        // not complete late.
        assertNotSame(firstRequest, download.networkRequest)
        assertEquals(200, download.httpStatusCode)
        assertEquals("""{"articles": []}""", download.responseAsUTF8String)
        // Only the retry reached the server.
        assertEquals(1, server!!.received("/feed.json").size)
    }

    @Test
    fun aRequestBodyIsPostedWithItsContentTypeAndTheResponseHeadersAreRead() {
        server = StandInServer().apply {
            begin()
            put("/lists/a", 201, "application/json", "{}".toByteArray(), mapOf("ETag" to "\"e1\""))
        }
        // With contentType and body set, the PUT carries a JSON body with that content type.
        val request = UrlDownloadRequest(
            URL(server!!.baseUrl() + "/lists/a"),
            URLDownload.RequestMethod.PUT,
            mapOf("Authorization" to "Bearer t"),
            contentType = ContentType.JSON,
            body = """{"properties": {"a": 1}}""",
        )
        var response: UrlDownloadResponse.Memory? = null
        UrlSingleFactory.make(queue).makeMemorySingle(request).subscribeBy(onSuccess = { response = it })

        awaitOnMainLooper { response != null }
        assertEquals(201, response!!.statusCode)
        // Looking up "etag" finds the header that was served as "ETag".
        assertEquals("\"e1\"", response!!.responseHeader("etag"))
        val received = server!!.received("/lists/a").single()
        assertEquals("PUT", received.method)
        assertEquals("""{"properties": {"a": 1}}""", received.bodyText())
        assertEquals("application/json", received.headers["content-type"])
        assertEquals("Bearer t", received.headers["authorization"])
        // A User-Agent is sent even though the request sets none.
        assertNotNull(received.headers["user-agent"])
    }
}
