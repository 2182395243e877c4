/*
 * Purges the page image provider's cache on every emitted value, whatever the emitted integer is.
 */
package fi.selbenix.maggio.reader.editions.compose

import kotlinx.coroutines.flow.FlowCollector

internal class EditionsReaderTrimMemoryClosure1x1x1(
    private val state: EditionsReaderPagesSate
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        state.imageProvider.purgeCache()
    }
}
