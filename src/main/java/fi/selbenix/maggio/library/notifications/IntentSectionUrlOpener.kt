/*
 * Detects a parcelled section-front link in the intent extras and passes it to the supplied
 * callback.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal class IntentSectionUrlOpener(private val callback: (result: UniversalLinkParserResult.SectionFrontUrl) -> Unit) {

    fun checkSectionUrlFromIntent(intent: Intent): Boolean {
        val extras = intent.extras ?: return false
        // Only the key's presence is tested; the value's type is checked when opening.
        return extras.containsKey("section-url-data")
    }

    fun openSectionUrlFromIntent(intent: Intent) {
        val extras = intent.extras ?: return
        // Same version split as in IntentChecker: a missing value or one of another type gives
        // null, and the callback is then not invoked.
        val result: UniversalLinkParserResult.SectionFrontUrl? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.getParcelable("section-url-data", UniversalLinkParserResult.SectionFrontUrl::class.java)
        } else {
            extras.getParcelable<Parcelable?>("section-url-data") as? UniversalLinkParserResult.SectionFrontUrl
        }
        result?.let(callback)
    }
}
