/*
 * Offers assertions that either throw or only log, depending on a global switch. When an assertion
 * fails with hard assertions off, the failure and a stack trace are logged and the call continues.
 */
package fi.selbenix.common

object RAssert {
    /**
     * This variable determines when an assertion fails if an [AssertionError] should be thrown or not.
     */
    var hardAssertionsEnabled: Boolean = false

    /**
     * The block runs only on the soft path; when hard assertions throw, it is skipped.
     */
    inline fun assert(value: Boolean, block: () -> Unit) {
        if (!value) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            } else {
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)
                block()
            }
        }
    }

    inline fun assert(value: Boolean) {
        if (!value) {
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            } else {
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)
            }
        }
    }

    /**
     * Always takes the failure path, so it either throws or logs and then runs the block.
     */
    inline fun fail(block: () -> Unit) {
        assert(false, block)
    }
}

/**
 * A top-level shortcut that sends this package's assert calls through RAssert and its switch.
 */
inline fun assert(value: Boolean, block: () -> Unit) = RAssert.assert(value, block)
