// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.
// Types of the app that are not always in the build stand as Any here.

package fi.selbenix.parsely

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger

abstract class ParselyEventLogger : LibraryEventLogger {
    companion object {
        fun create(context: Context, configuration: Any): ParselyEventLogger? =
            throw UnsupportedOperationException()
    }
}
