/*
 * An event is either a state change pairing the old and new state, or a failure.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Event {
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
    data class ServiceFailure(val error: Failure) : Event()
}
