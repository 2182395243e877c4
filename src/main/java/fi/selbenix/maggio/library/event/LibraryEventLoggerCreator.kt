/*
 * Creates a logger reflectively through its no-argument constructor, then calls onCreate with the
 * context and applies the global attributes.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

object LibraryEventLoggerCreator {
    @JvmStatic
    @Throws(InstantiationException::class, IllegalAccessException::class)
    fun initializeEventLogger(context: Context, eventLoggerClass: Class<*>, globalAttributes: JSONObject?): LibraryEventLogger {
        // The class needs an accessible no-argument constructor and must implement
        // LibraryEventLogger, otherwise reflection or the cast throws.
        val eventLogger: LibraryEventLogger = eventLoggerClass.getDeclaredConstructor().newInstance() as LibraryEventLogger

        eventLogger.apply {
            onCreate(context)
            setGlobalAttributes(globalAttributes)
        }

        return eventLogger
    }
}
