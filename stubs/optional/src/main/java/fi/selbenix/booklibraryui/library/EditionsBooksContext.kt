// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.
// Types of the app that are not always in the build stand as Any here.

package fi.selbenix.booklibraryui.library

import fi.selbenix.booklibraryui.analytics.EditionsEventLogger

class EditionsBooksContext(
    editions: Any,
    editionsToken: EditionsInitToken,
    analyticsEventLogger: EditionsEventLogger,
)

class EditionsInitToken {
    companion object {
        fun completed(): EditionsInitToken = throw UnsupportedOperationException()
    }
}
