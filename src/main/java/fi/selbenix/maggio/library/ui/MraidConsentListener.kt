/*
 * Connects an MRAID web view to the app's privacy consent and to closing the consent screen.
 * Consent JSON sent from the page is parsed and handed to the optional PrivacyPolicyConsent. A
 * close request runs the callback given to the constructor. Resource requests go through the
 * shared URL interceptor from Provider. All other web view callbacks do nothing or return false.
 */
package fi.selbenix.maggio.library.ui

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

import org.json.JSONArray
import org.json.JSONObject

class MraidConsentListener(
    private val privacyPolicyConsent: PrivacyPolicyConsent?,
    private val onCloseCallback: () -> Unit,
) : MraidWebViewWrapper.Listener {
    /**
     * Only an object of the form {"consent":{...}} has any effect. Without a top-level "consent"
     * key the call does nothing. Any parse or type error is logged and not rethrown, so the stored
     * consent stays as it was.
     */
    override fun onSetConsent(consentJson: String) {
        val json = consentJson
        try {
            val consentObject = JSONObject(json)
            if (consentObject.has("consent")) {
                val consent = consentObject.getJSONObject("consent")
                // A missing field becomes an empty string rather than failing. For example,
                // {"consent":{"iabTcString":"X"}} gives "X" for the TC string and an empty string
                // for the US string.
                val iabTcString = consent.optString("iabTcString", "")
                val iabUsString = consent.optString("iabUsString", "")
                // A missing "keys" array becomes an empty list. For example,
                // {"consent":{"keys":["a","b"]}} yields the list ["a","b"] with both strings
                // empty.
                val keys = consent.optJSONArray("keys") ?: JSONArray()
                val keysList = Array(keys.length()) { keys.getString(it) }.toList()

                // When no PrivacyPolicyConsent was supplied, the parsed values are dropped.
                privacyPolicyConsent?.setConsentData(iabTcString, iabUsString, keysList)
            }
        } catch (e: Exception) {
            Log.error("$e")
        }
    }

    override fun onClose() = onCloseCallback()
    override fun onOpenSignIn() {}
    override fun onEventReceived(eventName: String?, eventData: String?) {}
    override fun onWebViewLoaded(loaded: Boolean) {}
    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}
    override fun onPageCommitVisible(view: WebView, url: String) {}
    override fun onConsoleMessage(message: String?) {}
    override fun onShowCustomView(
        webView: WebView,
        view: View,
        callback: WebChromeClient.CustomViewCallback,
    ) {}
    override fun onHideCustomView(webView: WebView) {}
    override fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?,
    ): Boolean {
        return false
    }

    /**
     * The shared interceptor makes the decision for every request, and its result is returned
     * unchanged.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? = Provider.static.urlInterceptor.interceptRequest(request)

    override fun skipOverrideUrlLoading(webView: View, url: String): Boolean {
        return false
    }

    override fun contentInterceptedByClient(url: String): Boolean {
        return false
    }

    override fun onLinkClicked(url: String?) {}
    override fun onSetSwipingEnabled(isSwipingEnabled: Boolean) {}
    override fun onProgressChanged(view: WebView, pageLoadingProgressPercentage: Int) {}
}
