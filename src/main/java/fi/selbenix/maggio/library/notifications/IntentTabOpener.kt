/*
 * Passes a tab-id extra from an intent to the supplied callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentTabOpener(private val callback: (tabID: String) -> Unit) {

    fun checkTabIdFromIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.containsKey("tab-id")
    }

    fun openTabFromIntent(intent: Intent) {
        val extras = intent.extras ?: return
        // A key that is present but not holding a String returns here without calling back.
        val tabId = extras.getString("tab-id") ?: return
        callback(tabId)
    }
}
