/*
 * Suspending block that emits the captured Optional's value into the shared token flow. It ignores
 * the coroutine scope it is given.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Optional
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow

internal class `StandaloneApp$configureLoginStateProvider$loginStateProvider$2$1$1`(
    private val `$tokenFlow`: MutableSharedFlow<String?>,
    private val `$it`: Optional<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        this.`$tokenFlow`.emit(this.`$it`.value);
    }
}
