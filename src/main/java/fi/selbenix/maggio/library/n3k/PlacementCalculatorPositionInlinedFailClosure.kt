/*
 * Log message object whose text is a fixed assertion-failure string.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

object PlacementCalculatorPositionInlinedFailClosure : Log.LogMessage {
    override fun message(): String {
        return "Assertion failure!"
    }
}
