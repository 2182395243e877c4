package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Object that can be completed, and contains the [Edition] that was requested. Completing emits on [completedFlow].
 */
class RequestCompletable(
    val edition: Edition?,
    private val scope: CoroutineScope,
) {
    private val mutableCompletedFlow = MutableSharedFlow<Unit>()
    val completedFlow = mutableCompletedFlow.asSharedFlow()

    fun complete() {
        scope.launch {
            mutableCompletedFlow.emit(Unit)
        }
    }
}
