package fi.selbenix.maggio.library.io

import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Provider
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The user's token refreshed when the bookmarks service refuses it, as the app syncs the bookmarks at its start. */
@RunWith(RobolectricTestRunner::class)
class AuthorizationTokenRefresherFromAppTest {
    companion object {
        private val server = StandInServer(File("start"), 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            val config = JSONObject(AppStart.startConfig(server))
            config.put("maggio_bookmarks", JSONObject().put("url", server.baseUrl() + "/bookmarks"))
            server.put("/config/v1", "application/json", config.toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.tokenrefresh"])
    fun aRefusedTokenIsRefreshedAndTheBookmarksLoadedWithTheNewOne() {
        // the user signed in during an earlier run; the bookmarks service no longer takes that token
        Provider.static.userProfile.setTokenAuthorization("old-token")
        server.put("/bookmarks", 403, "application/json", "{}".toByteArray(), emptyMap())
        server.put("/auth/v1/refreshtoken", "application/json", """{"refreshed_token": "new-token"}""")
        AppStart.library()

        waitOnMainLooper(60_000) { server.received("/auth/v1/refreshtoken").isNotEmpty() }
        val refresh = server.received("/auth/v1/refreshtoken").first()
        assertEquals("POST", refresh.method)
        // The refresh carries the old token as it is, whereas the bookmarks calls below carry it
        // after a Bearer prefix.
        assertEquals("old-token", refresh.headers["authorization"])
        assertEquals("identifier=newsreader", refresh.query)
        // The bookmarks start answering only after the refresh has been seen, so the first
        // bookmarks call is surely refused.
        server.put("/bookmarks", "application/json", """{"bookmarks": []}""")
        waitOnMainLooper(30_000) { server.received("/bookmarks").any { it.headers["authorization"] == "Bearer new-token" } }
        assertEquals("new-token", Provider.static.userProfile.authorization)
    }
}
