/*
 * Opens a URL carried in intent extras in an external browser through CommonIntentLauncher.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import fi.selbenix.common.CommonIntentLauncher

internal class IntentUrlOpener(private val context: Context) {

    fun intentContainsExternalUrl(intent: Intent): Boolean {
        return intent.extras?.containsKey("external-browser-url") == true ||
                intent.extras?.containsKey("unhandled-universal-link") == true
    }

    fun openExternalUrlFromIntent(intent: Intent) {
        // external-browser-url wins over unhandled-universal-link; if neither yields a String,
        // nothing is launched even though intentContainsExternalUrl returned true.
        val url = intent.extras?.getString("external-browser-url")
            ?: intent.extras?.getString("unhandled-universal-link")
            ?: return
        CommonIntentLauncher.openUrlInExternalBrowser(url, context)
    }
}
