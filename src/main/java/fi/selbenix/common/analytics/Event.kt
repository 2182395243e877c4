/*
 * Analytics event with a name, an optional Activity and a lazily created attribute map. Instances
 * come only from the create factories, and withAttribute returns the same event so that calls can
 * be chained.
 */
package fi.selbenix.common.analytics

import android.app.Activity

class Event private constructor(val name: String, val activity: Activity?) {

    /**
     * Stays null until the first attribute is set, so toString prints attributes=null for an event
     * without any.
     */
    var attributes: MutableMap<String, Any?>? = null

    fun setAttribute(key: String, value: Any?) {
        if (attributes == null) {
            attributes = HashMap()
        }
        attributes?.put(key, value)
    }

    fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value)
        return this
    }

    override fun toString(): String {
        return "Event{name='${name}', attributes=$attributes}"
    }

    companion object {
        @JvmStatic
        fun create(name: String): Event {
            return Event(name = name, activity = null)
        }

        @JvmStatic
        fun create(name: String, activity: Activity?): Event {
            return Event(name = name, activity = activity)
        }
    }
}
