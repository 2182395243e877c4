/*
 * Zero-argument function that calls StandaloneApp's ad manager handler with a captured AdManager
 * when classId is 0, and LibraryActivity.activityAction otherwise.
 */
package fi.selbenix.maggio.library

import fi.selbenix.ads.AdManager
import fi.selbenix.maggio.library.ui.LibraryActivity

public final class `StandaloneApp$$ExternalSyntheticLambda13`(
    @JvmField public val classId: Int,
    @JvmField public val capture: Any?
) : Function0<Any?> {
    // Dispatches to the lambda body selected by classId.
    public final override fun invoke(): Any? {
        return when (classId) {
            // Only 0 is matched, so every other id takes the activity branch.
            0 -> StandaloneApp.`configureAdManager$lambda$7`(this.capture as AdManager)
            else -> LibraryActivity.activityAction(this.capture as LibraryActivity)
        };
    }
}
