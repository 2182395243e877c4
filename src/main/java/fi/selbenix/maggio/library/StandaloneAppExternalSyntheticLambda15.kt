/*
 * Zero-argument function that passes a captured DriverFactory to a StandaloneApp handler when
 * classId is 0, and otherwise returns LibraryActivity.activityValue for a captured activity.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.ui.LibraryActivity

public final class `StandaloneApp$$ExternalSyntheticLambda15`(
    @JvmField public val classId: Int,
    @JvmField public val capture: Any?
) : Function0<Any?> {
    // Dispatches to the lambda body selected by classId.
    public final override fun invoke(): Any? {
        // The type of the capture depends on the id, so a mismatched pair throws
        // ClassCastException only at invoke time.
        return when (classId) {
            0 -> StandaloneApp.`configureOneSignalInited$lambda$4`(this.capture as DriverFactory)
            else -> LibraryActivity.activityValue(this.capture as LibraryActivity)
        };
    }
}
