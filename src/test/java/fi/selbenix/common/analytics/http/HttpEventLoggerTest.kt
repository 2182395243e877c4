/*
 * Exercises the HTTP event logger, which turns each named event into the requests its JSON
 * configuration lists for that name, filling {{...}} placeholders from event attributes and from
 * fixed values. A StandInServer records the requests. Each test builds a logger from a config
 * string and fires events. It then polls the server until the expected number of requests has
 * arrived and inspects their query, headers and body. The first test covers URL, header, JSON body
 * and form body rendering, and the second covers a consent-bound parameter whose value depends on
 * the reader's consent.
 */
package fi.selbenix.common.analytics.http

import android.app.Application
import android.content.Context
import android.os.Looper
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.standin.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpEventLoggerTest {
    /**
     * The server is started while the test instance is built, so its base URL can be put into the
     * config strings.
     */
    private val server = StandInServer().apply { begin() }
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        server.stop()
    }

    private fun logger(configJson: String, consent: PrivacyPolicyConsentInterface? = null) = HttpEventLogger(
        JsonSerialization.default.decodeFromString(HttpAnalyticsConfiguration.serializer(), configJson),
        "app-set-id",
        URLDownloadQueue("analytics", context),
        "TestAgent/1.0",
        { consent },
        null,
        AppInstallIdentifier(context.getSharedPreferences("analytics", Context.MODE_PRIVATE)),
        SharedStateStorage(),
    )

    /**
     * Polls for up to 20 seconds, idling the Robolectric main looper each round so work posted to
     * it runs. The final assertEquals fails with the count actually seen if the deadline passes,
     * and it also fails if more than count requests arrived.
     */
    private fun awaitRequests(path: String, count: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        while (server.received(path).size < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(count, server.received(path).size)
    }

    @Test
    fun anEventIsRenderedIntoItsConfiguredRequestAndSent() {
        val base = server.baseUrl()
        val logger = logger(
            """{"events": {"Article Opened": [
                 {"url": "$base/collect?article={{ArticleId}}&sdk={{SDKVersion}}", "method": "POST",
                  "headers": {"X-Section": "{{Section}}"},
                  "body_json": "{\"title\": \"{{Title}}\", \"tags\": {{Tags}}, \"app\": \"{{AppSetIdentifier}}\", \"article\": {\"id\": \"{{article.publisher_id}}\", \"title\": \"{{article.title}}\"}}"},
                 {"url": "$base/form", "method": "POST", "body_parameters": {"t": "{{Title}}", "missing": "{{Nothing}}"}}
               ]}}"""
        )

        logger.onEvent(
            Event.create("Article Opened")
                .withAttribute("ArticleId", "a 1")
                .withAttribute("Section", "news")
                .withAttribute("Title", "Say \"hi\" & go")
                .withAttribute("Tags", listOf("x", "y"))
                .withAttribute("article", mapOf("publisher_id" to "p-7", "title" to "Ferry \"late\""))
        )
        logger.onEvent(Event.create("Not Configured"))

        awaitRequests("/collect", 1)
        awaitRequests("/form", 1)
        val json = server.received("/collect").single()
        // The space in "a 1" is percent-encoded as %20 in the query, and {{SDKVersion}} renders as
        // a fixed version string.
        assertEquals("article=a%201&sdk=202412004", json.query)
        assertEquals("news", json.headers["x-section"])
        assertEquals("TestAgent/1.0", json.headers["user-agent"])
        // A body_json entry is sent as application/json.
        assertEquals("application/json", json.headers["content-type"])
        val body = JSONObject(json.bodyText())
        // The quotes and ampersand in the title survive inside the JSON body, so a string
        // attribute is escaped when inserted between the template's quotes. The list under
        // {{Tags}} goes in unquoted and becomes a JSON array.
        assertEquals("Say \"hi\" & go", body.getString("title"))
        assertEquals("[\"x\",\"y\"]", body.getJSONArray("tags").toString())
        assertEquals("app-set-id", body.getString("app"))
        // Dotted placeholders such as {{article.publisher_id}} read one key of a map-valued
        // attribute.
        assertEquals("p-7", body.getJSONObject("article").getString("id"))
        assertEquals("Ferry \"late\"", body.getJSONObject("article").getString("title"))

        val form = server.received("/form").single()
        assertEquals("application/x-www-form-urlencoded", form.headers["content-type"])
        // Form values are percent-encoded, and a placeholder with no matching attribute renders as
        // an empty value instead of dropping the field. Pairs are compared as a set, so their
        // order is not checked.
        assertEquals(setOf("t=Say%20%22hi%22%20%26%20go", "missing="), form.bodyText().split("&").toSet())
        assertTrue(server.received().none { it.path != "/collect" && it.path != "/form" })
    }

    @Test
    fun aBoundParameterOfTheConfigRendersByTheReadersConsent() {
        val base = server.baseUrl()
        // {{Reader}} is bound to "reader-1" when the "analytics" consent key is given and to null
        // otherwise. The template leaves it unquoted, so both renderings have to form valid JSON.
        val config = """{"bound_parameters": [{"type": "consent", "parameter": "Reader",
                "value": {"consent_key": "analytics", "if_consent_given": "reader-1", "if_consent_not_given": null}}],
              "events": {"Opened": [{"url": "$base/consent", "method": "POST", "body_json": "{\"reader\": {{Reader}}}"}]}}"""
        val preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE)
        logger(config, PrivacyPolicyConsent(preferences, 1, listOf("analytics"), true)).onEvent(Event.create("Opened"))
        awaitRequests("/consent", 1)
        // A second logger shares the same preferences but has an empty consent list, so the key
        // counts as not given. Waiting for 2 counts both requests on the shared path.
        logger(config, PrivacyPolicyConsent(preferences, 1, listOf(), true)).onEvent(Event.create("Opened"))
        awaitRequests("/consent", 2)
        val readers = server.received("/consent").map { JSONObject(it.bodyText()).get("reader") }
        // The given case arrives as a JSON string and the other as JSON null, not the text "null".
        assertEquals(listOf("reader-1", JSONObject.NULL), readers)
    }
}
