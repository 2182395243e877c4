/*
 * Wraps a function that maps a state and an action to a new state plus the effects to run next.
 */
package fi.selbenix.common.reducerstore

typealias Run<Value, Action> = (Value, Action) -> Pair<Value, List<Effect<Action>>>

class Reducer<Value, Action>(val run: Run<Value, Action>)
