package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache
import fi.selbenix.common.Log

/**
 * Renders the Mustache templates of the HTTP analytics events with an event's attributes.
 * Missing attributes render as empty; nothing is HTML-escaped.
 */
public object HttpEventMustacheBodyRenderer {
    private val compiler: Mustache.Compiler = Mustache.compiler().escapeHTML(false).defaultValue("")

    /**
     * @param escapeJson whether the values go into a JSON template: strings are then JSON-escaped, and other
     * values and lists are written as JSON; a map's values are reached by their names and written the same way.
     * @return the rendered text, or null if there is no template or it can't be rendered.
     */
    public fun renderTemplate(template: String?, context: Map<String, Any?>?, escapeJson: Boolean = false): String? {
        if (template == null) {
            return null
        }
        val values: Map<String, Any?> = if (escapeJson) {
            context.orEmpty().mapValues { (_, value) -> jsonValue(value) }
        } else {
            context.orEmpty()
        }
        return try {
            compiler.compile(template).execute(values)
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
    }

    private fun jsonValue(value: Any?): Any? = when (value) {
        null, is Mustache.Lambda -> value
        is Iterable<*> -> AnalyticsJsonWrapperArray(value)
        is Map<*, *> -> object : Map<Any?, Any?> by value.mapValues({ (_, entry) -> jsonValue(entry) }) {
            override fun toString(): String = AnalyticsJsonWrapper(value).toString()
        }
        else -> AnalyticsJsonWrapper(value)
    }
}
