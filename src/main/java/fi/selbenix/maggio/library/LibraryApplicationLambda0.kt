/*
 * Forwards each assertion failure from Assertions unchanged to
 * LibraryApplication.handleAssertionFailure.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Assertions

class LibraryApplicationLambda0 : Assertions.AssertionCallback {
    override fun onAssertionFailure(e: AssertionError) {
        LibraryApplication.handleAssertionFailure(e)
    }
}
