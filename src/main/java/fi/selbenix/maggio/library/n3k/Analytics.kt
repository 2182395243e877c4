/*
 * Exposes a namespace where "sendOnTap" resolves to a one-argument function that turns an event
 * name into a TapAction, so nothing is written until that action runs.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

class Analytics(
    private val eventWriter: EventWriter,
) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        return when (name) {
            "sendOnTap" -> AnyFunc { args ->
                if (args.size != 1) {
                    throw RunError.BadNumberOfArguments(1, args.size)
                }
                // A null event name means there is nothing to send
                if (args[0] == null) {
                    return@AnyFunc null
                }
                // A non-null argument that is not a String fails with a conversion error for
                // parameter index 0.
                val eventName = args[0] as? String
                    ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                sendLazy(eventName)
            }
            else -> null
        }
    }

    private fun sendLazy(name: String): TapAction {
        // The write happens only when the action is invoked, so building it has no side effect.
        return TapAction {
            eventWriter.write(Event.create(name))
        }
    }
}
