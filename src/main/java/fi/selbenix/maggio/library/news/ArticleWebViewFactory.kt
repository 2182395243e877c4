/*
 * Builds the view stack for one article page: the web view from MraidWebViewWrapper, set up for
 * article display and placed full size in a tagged FrameLayout above which sits a centered, hidden
 * progress spinner. All of these are returned together in a WebViewHolder. The key-value store and
 * request queue are fetched once when the factory is built and passed to every wrapper it creates,
 * while each call makes a fresh, separate set of views.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.graphics.drawable.DrawableCompat

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Helpers
import fi.selbenix.common.KeyValueStore
import fi.selbenix.googleads.registerWebViewForGoogleAds
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.Maggio

/**
 * The zoom flag is fixed for the factory's life, so every web view it creates gets the same zoom
 * setup.
 */
internal class ArticleWebViewFactory(
    private val context: Context,
    private val allowWebViewUserZoom: Boolean
) {
    private val globalKeyValueStore: KeyValueStore = Maggio.getGlobalKeyValueStore(context)
    private val nativeRequestQueue = Provider.static.nativeRequestQueue

    /**
     * The publisherId is only passed through to the holder; the views do not depend on it.
     */
    fun createWebViewWrapper(publisherId: String): WebViewHolder {
        val mraidWebViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue, true)
        val webView: WebView = mraidWebViewWrapper.webView.apply {
            isVerticalScrollBarEnabled = false
            settings.domStorageEnabled = true
            // Zoom support and built-in zoom both follow the flag, but the on-screen zoom buttons
            // stay hidden, so zooming works by gesture only.
            settings.setSupportZoom(allowWebViewUserZoom)
            settings.builtInZoomControls = allowWebViewUserZoom
            settings.displayZoomControls = false
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // run returns its last expression, so the WebViewHolder built at the end is the method's
        // result.
        return FrameLayout(context).run {
            // The tag by which NewsPagerAdapter.onDidRemovePage recognizes the article containers
            tag = 1305937590
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The web view is added before the spinner, so the spinner draws on top of it.
            addView(webView)
            val progressBar = ProgressBar(context).apply {
                // 40 dp is converted to pixels, so the spinner keeps the same physical size across
                // screen densities.
                val progressBarWidth = Helpers.convertDpToPixels(context, 40f).toInt()
                val layoutParams = FrameLayout.LayoutParams(progressBarWidth, progressBarWidth).apply {
                    gravity = Gravity.CENTER
                }
                DrawableCompat.setTint(this.indeterminateDrawable, Color.LTGRAY)
                // INVISIBLE hides the spinner but keeps its place in the layout, so the holder's
                // user only has to change visibility to show it.
                this.visibility = View.INVISIBLE
                addView(this, layoutParams)
            }

            if (Dependencies.INSTANCE.hasGoogleAds) {
                registerWebViewForGoogleAds(webView)
            }

            WebViewHolder(
                webView = webView,
                containerView = this,
                mraidWebViewWrapper = mraidWebViewWrapper,
                progressBar = progressBar,
                publisherId = publisherId
            )
        }
    }
}
