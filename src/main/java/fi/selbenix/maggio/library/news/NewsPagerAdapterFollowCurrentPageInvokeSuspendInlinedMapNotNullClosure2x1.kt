/*
 * Exposes a flow of nullable Ints as a flow of Ints by dropping every null and forwarding each
 * remaining value, in order, to the collector.
 */
package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NewsPagerAdapterFollowCurrentPageInvokeSuspendInlinedMapNotNullClosure2x1(
    private val source: Flow<Int?>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { value ->
            value?.let { collector.emit(it) }
        }
    }

}
