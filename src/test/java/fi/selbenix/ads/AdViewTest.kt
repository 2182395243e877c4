/*
 * Drives AdView with the two kinds of ad content that the backend packages. One is an MRAID page
 * in a WebView, which the tests script through its JavaScript bridge as the page would, reading
 * answers from the "javascript:" URLs that the view loads back. The other is a native ad described
 * by native.json, shown as a NativeView, where a tap on a link layer and a turn of page are
 * checked. The resulting analytics events are read by letting the upload timer fire until the
 * wanted event has been uploaded.
 */
package fi.selbenix.ads

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2
import fi.selbenix.ads.AdsTestBackend.Companion.MRAID_FILES
import fi.selbenix.ads.AdsTestBackend.Companion.waitUntil
import fi.selbenix.ads.AdsTestBackend.TestAd
import fi.selbenix.common.webview.WebViewJavascriptInterface
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdViewTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val backend = AdsTestBackend()

    @After
    fun tearDown() = backend.stop()

    /**
     * The listener stores the loaded ad in the one-element array, and callers read loaded[0] after
     * running the main looper.
     */
    private fun showAd(adView: AdView, ad: Ad): Array<Ad?> {
        val loaded = arrayOfNulls<Ad>(1)
        adView.configure(ad, object : AdView.Listener {
            override fun onAdLoaded(ad: Ad?) {
                loaded[0] = ad
            }
        })
        return loaded
    }

    @Test
    fun anMraidAdKeepsTheGlobalParametersItSetsMakesItsNativeRequestAndClosesOnRequest() {
        backend.serveAds(TestAd("ad1", listOf("front"), 5, MRAID_FILES))
        val adManager = backend.startAdManagerWithAds(context)
        val ad = adManager.nextFlightForSlot("front").ad
        val adView = AdView(context)

        val loaded = showAd(adView, ad)
        val webView = adView.getChildAt(0) as WebView
        assertEquals(ad.localIndexURL, shadowOf(webView).lastLoadedUrl)
        // The shadow WebView loads no page, so the page-finished callback is called by hand to let
        // the ad count as loaded.
        shadowOf(webView).webViewClient.onPageFinished(webView, ad.localIndexURL)
        val bridge = shadowOf(webView).getJavascriptInterface("RichieAndroidJSI") as WebViewJavascriptInterface
        // The first message stores segment=sports; the second asks for it back under request id 7,
        // and the answer goes to the callback with that id.
        bridge.postMessage("richie.setGlobalPersistedParameter", """{"payload":{"key":"segment","value":"sports"}}""", "")
        bridge.postMessage("richie.getGlobalPersistedParameter", """{"requestIdentifier":7,"payload":{"key":"segment"}}""", "")
        // Bridge messages are handled through the main looper, so it is run before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(ad, loaded[0])
        assertEquals("sports", adManager.getGlobalPersistedParameter("segment"))
        assertEquals(
            "javascript:richie.sdk.executeCallback(7, ${JSONObject.quote("""{"value":"sports"}""")})",
            shadowOf(webView).lastLoadedUrl,
        )
        val store = File(ad.containerDir.parentFile, "persisted_ad_parameters.json")
        // The parameters are saved to disk in the background, so the test waits for the file to
        // hold the value.
        waitUntil { store.exists() && store.readText().contains("sports") }

        // The response is put on the server before the ad asks for it.
        backend.server.put("/form", "application/json", """{"ok":true}""")
        bridge.postMessage(
            "richie.nativeRequest",
            """{"requestIdentifier":8,"payload":{"url":"${backend.baseUrl}/form","options":{"method":"POST","body":"name=x","headers":{"X-Ad":"ad1"}}}}""",
            "",
        )
        // The request runs off the main thread, so the test waits until the callback for id 8 has
        // been loaded.
        waitUntil { shadowOf(webView).lastLoadedUrl.startsWith("javascript:richie.sdk.executeCallback(8") }
        val request = backend.server.received("/form").single()
        assertEquals("POST", request.method)
        assertEquals("name=x", request.bodyText())
        // Received header names are looked up in lower case.
        assertEquals("ad1", request.headers["x-ad"])
        assertEquals(
            """javascript:richie.sdk.executeCallback(8, {"response":{"status":200,"body":"{\"ok\":true}"}})""",
            shadowOf(webView).lastLoadedUrl,
        )

        bridge.postMessage("richie.close", "{}", "")
        shadowOf(Looper.getMainLooper()).idle()
        // The close request hides the ad view.
        assertEquals(View.GONE, adView.visibility)
    }

    @Test
    fun aTapOnANativeAdLinkOpensTheLinkAndUploadsAClickEvent() {
        val landing = "${backend.baseUrl}/landing"
        // The native ad has a black color layer and a link layer; the tap at (10, 10) below is
        // expected to open the link.
        val native = """{"layers":[{"type":"color","color":{"red":0,"green":0,"blue":0},"opacity":1},{"type":"link","url":"$landing"}]}"""
        backend.serveAds(TestAd("native1", listOf("front"), 5, MRAID_FILES + ("native.json" to native.toByteArray())))
        val adManager = backend.startAdManagerWithAds(context)
        val ad = adManager.nextFlightForSlot("front").ad
        // The view is built from an activity, so the link it opens shows up as that activity's
        // next started activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adView = AdView(activity)

        val loaded = showAd(adView, ad)
        val nativeView = adView.getChildAt(0) as NativeView
        val time = SystemClock.uptimeMillis()
        // A down event followed by an up event at the same point 50 ms later makes a tap.
        nativeView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        nativeView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(ad, loaded[0])
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(landing), opened.data)
        // Each flush lets a minute pass so that events are uploaded, and it repeats until a click
        // event appears.
        val click = backend.flushEventsUntil { events -> events.any { it.getJSONArray("name").getString(0) == "click" } }
            .first { it.getJSONArray("name").getString(0) == "click" }
        assertEquals(landing, click.getJSONObject("parameters").getString("url"))
        assertEquals("native1", click.getJSONObject("parameters").getString("adIdentifier"))
    }
    @Test
    fun aMultiPageNativeAdReportsThePageTheReaderTurnsTo() {
        val page = ByteArrayOutputStream().also {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // This gives two page entries, p1.png and p2.png, each 30 by 40 pixels with no links.
        val pages = (1..2).joinToString(",") { """{"image":{"name":"p$it.png","width":30,"height":40},"links":[]}""" }
        val native = """{"layers":[{"pages":[$pages]}]}"""
        backend.serveAds(
            TestAd("pages1", listOf("front"), 5, mapOf("native.json" to native.toByteArray(), "p1.png" to page, "p2.png" to page)),
        )
        val adManager = backend.startAdManagerWithAds(context)
        val ad = adManager.nextFlightForSlot("front").ad
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val adView = AdView(activity)

        val loaded = showAd(adView, ad)
        // The ad view is attached to the activity so that the pager is laid out and its pages are
        // created.
        activity.setContentView(adView)
        // The pager is the first child of the native view that the ad view holds.
        val pager = (adView.getChildAt(0) as ViewGroup).getChildAt(0) as ViewPager2
        shadowOf(Looper.getMainLooper()).idle()
        // Item 1 is the second page, and it is jumped to without smooth scrolling.
        pager.setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(ad, loaded[0])
        assertEquals(2, pager.adapter!!.itemCount)
        val pageEvent = backend.flushEventsUntil { events -> events.any { it.getJSONArray("name").getString(0) == "richie_internal" } }
            .first { it.getJSONArray("name").getString(0) == "richie_internal" }
        // Pages are reported counting from 1, so the turn to item 1 is reported as page "2".
        assertEquals("""["richie_internal","multipage","page","2"]""", pageEvent.getJSONArray("name").toString())
        assertEquals("pages1", pageEvent.getJSONObject("parameters").getString("adIdentifier"))
    }
}
