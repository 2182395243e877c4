/*
 * Detects a section-asset-name extra and passes its string value to the supplied callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent

internal class IntentSectionAssetOpener(private val callback: (sectionAssetName: String) -> Unit) {

    /**
     * Only the key's presence is tested, so this can be true while openSectionAsset returns
     * silently because the value is not a String.
     */
    fun intentContainsSectionAsset(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        return extras.containsKey("section-asset-name")
    }

    fun openSectionAsset(intent: Intent) {
        val extras = intent.extras ?: return
        val sectionAssetName = extras.getString("section-asset-name") ?: return
        callback(sectionAssetName)
    }
}
