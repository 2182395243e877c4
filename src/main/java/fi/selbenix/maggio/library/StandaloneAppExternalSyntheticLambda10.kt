/*
 * One Function1 serves two call sites, and classId decides how the capture and the string argument
 * are cast. A capture whose type does not match its id fails with ClassCastException only when the
 * function is invoked.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.LibraryActivity

public final class `StandaloneApp$$ExternalSyntheticLambda10`(
    @JvmField public val classId: Int,
    @JvmField public val capture: Any?
) : Function1<Any?, Any?> {
    // Dispatches to the lambda body selected by classId.
    @Suppress("UNCHECKED_CAST")
    public final override fun invoke(p0: Any?): Any? {
        return when (classId) {
            // Id 0 expects an array of TabConfiguration. Every other id, including negative ones,
            // expects a LibraryActivity.
            0 -> StandaloneApp.`configureRefreshEntitlementsTabConfig$lambda$18`(
                this.capture as Array<TabConfiguration>,
                p0 as String)
            else -> LibraryActivity.stringCallback(this.capture as LibraryActivity, p0 as String)
        };
    }
}
