/*
 * Starts the app with a privacy policy prompt in its config and the prompt's page added to the
 * asset pack, then plays the page's side of the consent flow. The prompt is found as a shown
 * WebView whose URL ends in /consent.html. The test posts a consent choice and a close through the
 * page's JS interface, waits for the prompt to go away, and reads the stored consent from
 * Provider.
 */
package fi.selbenix.maggio.library.ui

import android.webkit.WebView
import fi.selbenix.common.webview.WebViewJavascriptInterface
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import java.security.MessageDigest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The privacy consent prompt of the started app (the folder `start`, with a prompt page in the asset pack). */
@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyPromptFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            val page = "<html><body>We value your privacy</body></html>"
            val sha256 = MessageDigest.getInstance("SHA-256").digest(page.toByteArray()).joinToString("") { "%02x".format(it) }
            // Puts the consent page's entry first in the folder manifest's file list, with a
            // trailing comma joining it to the existing entries. The manifest must contain the
            // text "files": [ spelled exactly so, or replace finds nothing and the manifest is
            // served unchanged.
            val manifest = File(folder, "assets/manifest.json").readText()
                .replace("\"files\": [", """"files": [{"file": "consent.html", "bytes": ${page.length}, "sha256": "$sha256", "encryption": null},""")
            server.put("/assets/manifest.json", "application/json", manifest)
            server.put("/assets/consent.html", "text/html", page)
            val privacy = """"privacy_policy": {"privacy_policy_prompt": {"title": "Privacy", "change_button_title": "Change",
                "file_name": "consent.html", "version": 2}},"""
            val config = AppStart.startConfig(server).replaceFirst("{", "{$privacy")
            server.put("/config/v1", "application/json", config)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.privacy"])
    fun thePromptShowsOnStartAndKeepsTheChoiceThePageReports() {
        val library = AppStart.library()
        val root = library.window.decorView
        // A lambda, so each call searches the views again. url may be null before a page loads,
        // hence orEmpty.
        val prompts = { AppStart.views(root).filterIsInstance<WebView>().filter { it.isShown && it.url.orEmpty().endsWith("/consent.html") } }
        waitOnMainLooper(30_000) { prompts().isNotEmpty() }
        assertEquals(1, prompts().size)

        // the page reports the user's choice and closes, as its script does through the app's JS interface
        val page = shadowOf(prompts().single()).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface
        // The consent's keys become acceptedKeys, and of the two IAB strings, the asserts below
        // expect iabTcString to be kept as iabString.
        page.postMessage("richie.setConsent", """{"payload": {"consent": {"iabTcString": "tc", "iabUsString": "us", "keys": ["richie", "ads"]}}}""", null)
        page.postMessage("richie.close", "{}", null)
        waitOnMainLooper(30_000) { prompts().isEmpty() }

        // Read only after the prompt has closed; !! fails the test if async is not set by then.
        val consent = Provider.async!!.privacyPolicyConsent as PrivacyPolicyConsent
        assertEquals(listOf("richie", "ads"), consent.acceptedKeys)
        assertEquals("tc", consent.iabString)
        assertFalse(consent.needsConsentChoice)
    }
}
