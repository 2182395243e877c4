/*
 * Wires an article's MRAID web view wrapper to its holder's progress bar and to the pager's
 * listener. Each callback forwards the publisher id and content hash so that events, links and
 * gallery taps can be tied to the article. The holder's initialUrlLoaded flag is shared between
 * the load callback and skipOverrideUrlLoading, which together decide whether the first navigation
 * of a linked article is let through.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor

/**
 * Side-effectful function that configures the MraidWebViewWrapper instance located in WebViewHolder
 */
internal fun configureArticleMraidWebViewWrapper(
    webViewHolder: WebViewHolder,
    publisherId: String,
    contentHash: String?,
    isArticleLoadedFromLink: Boolean,
    webViewListener: NewsPagerAdapter.WebViewListener,
    httpEventProcessor: WebViewHttpEventProcessor,
) {
    webViewHolder.mraidWebViewWrapper.setListener(object : MraidWebViewWrapper.Listener {
        // Set once the page has been committed visible, so later progress updates no longer
        // re-show the progress bar.
        var onPageCommittedVisible = false

        override fun onPageCommitVisible(view: WebView, url: String) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            onPageCommittedVisible = true
        }

        // Always reports the content as intercepted. The gallery check runs on the URL with the
        // holder's base URL prefix stripped, so a URL of baseUrl plus "gallery" is checked as
        // "gallery".
        override fun contentInterceptedByClient(url: String): Boolean = true.also {
            val localUrl = webViewHolder.baseUrl?.let { baseUrl ->
                if (url.startsWith(baseUrl)) url.substring(baseUrl.length) else url
            } ?: url

            val handled = webViewListener.photoGalleryUrlIntercepted(localUrl, publisherId, contentHash)
            if (!handled) {
                // When the gallery does not handle it, the full, unstripped URL is passed on as a
                // link click.
                onLinkClicked(url)
            }
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Resource requests are delegated to the shared interceptor, and its result, possibly
            // null, is returned unchanged.
            return Provider.static.urlInterceptor.interceptRequest(request)
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            if (!onPageCommittedVisible) {
                webViewHolder.progressBar.visibility = View.VISIBLE
            }
        }

        override fun onWebViewLoaded(success: Boolean) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
            // Marks the initial load as done, so skipOverrideUrlLoading stops letting URLs through
            // after this point.
            webViewHolder.initialUrlLoaded = true
        }

        override fun onWebViewLoadFailed(errorCode: Int, description: String?, url: String?) {
            webViewHolder.progressBar.visibility = View.INVISIBLE
        }

        override fun onConsoleMessage(message: String?) {
            // no-op
        }

        override fun onEventReceived(eventKey: String?, parameters: String?) {
            // Web view events are passed on together with the article's identity so the processor
            // can attribute them.
            httpEventProcessor.processEvent(eventKey, parameters, publisherId, contentHash)
        }

        override fun onLinkClicked(url: String?) {
            url?.let {
                webViewListener.onLinkClicked(it, publisherId, contentHash)
            }
        }

        override fun onClose() {
            // no-op
        }

        override fun onSetConsent(consentJson: String) {
            // no-op
        }

        override fun onShowCustomView(view: WebView, customView: View, callback: WebChromeClient.CustomViewCallback) {
            webViewListener.onShowCustomView(view, customView, callback)
        }

        override fun onHideCustomView(view: WebView) {
            webViewListener.onHideCustomView(view)
        }

        override fun onOpenSignIn() {
            webViewListener.onOpenSignIn()
        }

        override fun onShowFileChooser(
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // File chooser requests are declined here.
            return false
        }

        override fun onSetSwipingEnabled(enabled: Boolean) {
            webViewListener.onSetSwipingEnabled(enabled)
        }

        /*
         * For articles loaded from a link, the first URL load is let through without being
         * overridden and the initial URL is marked as loaded.
         */
        override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
            // This lets at most one URL through per holder, and only if the page has not already
            // finished loading.
            if (isArticleLoadedFromLink && !webViewHolder.initialUrlLoaded) {
                webViewHolder.initialUrlLoaded = true
                return true
            }
            return false
        }
    })
}
