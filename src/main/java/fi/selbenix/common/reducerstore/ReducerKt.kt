package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

fun <Value, Action> Reducer<Value, Action>.logging(): Reducer<Value, Action> {
    return debug { action, value ->
        Log.debug(
            """Reducer run:
                    |Action: $action
                    |Value: $value
                    |------------------------------------------
                    """.trimMargin()
        )
    }
}

/**
 * Calls [console] with the action and the new value as an extra effect placed before the reducer's own effects.
 *
 * @return A new reducer wrapping this one
 */
fun <Value, Action> Reducer<Value, Action>.debug(console: Function2<Action, Value, Unit>): Reducer<Value, Action> {
    return Reducer { value, action ->
        val pair = run(value, action)
        val newValue = pair.first
        val effectsList = pair.second.toMutableList()
        val effect = Effect<Action> { console(action, pair.first) }
        effectsList.add(0, effect)
        Pair(newValue, effectsList)
    }
}
