/*
 * Keeps byte-array states by string key in a concurrent map and announces changed keys on a shared
 * flow. Emissions use tryEmit with ten extra buffer slots; when full, new keys are dropped rather
 * than suspending.
 */
package fi.selbenix.common.sharedstate

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.ConcurrentHashMap

class SharedStateStorage {

    private val states = ConcurrentHashMap<String, ByteArray>()
    private val _statesChanged = MutableSharedFlow<String>(
        onBufferOverflow = BufferOverflow.DROP_LATEST,
        extraBufferCapacity = 10,
    )
    val statesChanged: SharedFlow<String> = _statesChanged.asSharedFlow()

    fun get(key: String): ByteArray? = states[key]
    val keys: Array<String> get() = states.keys.toTypedArray()

    fun remove(key: String) {
        states.remove(key)
        _statesChanged.tryEmit(key)
    }

    fun set(key: String, data: ByteArray) {
        val old = states.put(key, data)
        // Comparing contents, not references, means re-setting identical bytes emits nothing.
        if (old == null || !old.contentEquals(data)) {
            _statesChanged.tryEmit(key)
        }
    }
}
