/*
 * Opens a URL in a Custom Tab that uses the app's toolbar colours and shows the page title. If
 * launching throws, it falls back to CommonIntentLauncher.openUrl.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.R
import java.net.URL

object CustomTabLauncher {
    fun openWebView(activity: Activity, url: URL) {
        val builder = CustomTabsIntent.Builder()

        val backgroundColorAlpha = 0xff000000.toInt()
        // ORing with 0xff000000 forces full opacity, so a resource colour 0x80336699 becomes
        // 0xff336699.
        val backgroundColor = backgroundColorAlpha or activity.resources.getColor(R.color.richieCommonCustomTabToolbarColor)

        builder.setToolbarColor(backgroundColor)
        builder.setSecondaryToolbarColor(activity.resources.getColor(R.color.richieCommonCustomTabSecondaryToolbarColor))
        builder.setShowTitle(true)

        val customTabsIntent = builder.build()
        // launchUrl takes an Android Uri, so the URL is reparsed from its string form.
        val uri = Uri.parse(url.toString())

        try {
            customTabsIntent.launchUrl(activity, uri)
        } catch (e: Exception) {
            // Fall back to opening the URL through CommonIntentLauncher
            CommonIntentLauncher.openUrl(url.toString(), activity)
        }
    }
}
