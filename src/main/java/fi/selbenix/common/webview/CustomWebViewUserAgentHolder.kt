/*
 * Builds a web view user agent from the system default plus SDK, app name and app version tokens,
 * and keeps it in process memory; it reads as null until the configure method runs.
 */
package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebSettings
import fi.selbenix.common.urldownload.HeaderUtils

object CustomWebViewUserAgentHolder {

    private var customWebViewUserAgent: String? = null

    fun configureCustomWebViewUserAgent(context: Context, commonSdkVersion: String, appName: String, appVersion: String) {
        // The app name is passed through lossyConvertToAscii before it goes into the string.
        customWebViewUserAgent = WebSettings.getDefaultUserAgent(context) + " Richie/" + commonSdkVersion + " " + HeaderUtils.lossyConvertToAscii(appName) + "/" + appVersion
    }

    fun customWebViewUserAgent(): String? {
        return customWebViewUserAgent
    }
}
