/*
 * For each layout output it gets, emits every item from the shared state storage's statesChanged
 * through a filter bound to that output, or nothing when there is no storage.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.LayoutOutput

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow

// Forwards the shared state changes that the latest layout output depends on.
class News3000ListController_initLambdaInlinedFlatMapLatestClosure11x1 :
    suspend (FlowCollector<Any?>, Any?) -> Unit {
  override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?) {
    // The cast throws if a value of any other type arrives.
    val output = value as LayoutOutput
    val storage = Provider.asyncSingle(SharedStateStorageSelector).valueOrNull()
    val flow: Flow<Any?> = if (storage == null) {
      // An empty flow completes at once, so emitAll returns without emitting anything.
      emptyFlow()
    } else {
      StatesChangedFilterFlow(storage.statesChanged, output)
    }
    // emitAll suspends until the chosen flow completes.
    collector.emitAll(flow)
  }
}
