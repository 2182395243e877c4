package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * Runs the function once, after delayMs, through the Handler that
 * AndroidVersionUtils.currentLooperHandler returns.
 */
internal class HandlerRunner : ScheduledRunner {
    override fun schedule(delayMs: Long, function: () -> Unit) {
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            function()
        }, delayMs)
    }
}
