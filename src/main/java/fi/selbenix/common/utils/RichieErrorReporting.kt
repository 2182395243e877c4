/*
 * Forwards error reports and breadcrumbs to one delegate ErrorReporting installed through
 * configure, and until then every call only logs that no reporter is set. The overloads without
 * tag or extra data pass nulls, and a missing tag becomes "Context" before delegating. Breadcrumbs
 * are also logged at debug level, whether or not a delegate exists.
 */
package fi.selbenix.common.utils

import fi.selbenix.common.Log

/**
 * A simple error reporting service that sends given errors to [ErrorReporting] given to it through
 * `RichieErrorReporting.configure()`.
 */
object RichieErrorReporting : ErrorReporting {
    private var errorReporter: ErrorReporting? = null

    override fun sendErrorReport(throwable: Throwable) {
        sendErrorReport(throwable, null, null)
    }

    override fun sendErrorReport(throwable: Throwable, tag: String?, extraData: Any?) {
        // Reads the field once into a local so the null check and the call use the same value.
        val thisReporter = errorReporter
        thisReporter?.sendErrorReport(throwable, tag ?: "Context", extraData) ?: Log.info { "Error reporter not set." }
    }

    override fun sendErrorReport(message: String) {
        sendErrorReport(message, null, null)
    }

    override fun sendErrorReport(message: String, tag: String?, extraData: Any?) {
        val thisReporter = errorReporter
        thisReporter?.sendErrorReport(message, tag ?: "Context", extraData) ?: Log.info { "Error reporter not set." }
    }

    override fun addBreadcrumb(message: String) {
        Log.debug { message }
        val thisReporter = errorReporter
        thisReporter?.addBreadcrumb(message) ?: Log.info { "Error reporter not set." }
    }

    /**
     * Configures the error reporter to be used in errorReporting
     */
    fun configure(errorReporter: ErrorReporting) {
        // A second configure call only logs and keeps the first reporter in place.
        if (RichieErrorReporting.errorReporter != null) {
            Log.info { "Error reporter has been set." }
        } else {
            RichieErrorReporting.errorReporter = errorReporter
        }
    }
}
