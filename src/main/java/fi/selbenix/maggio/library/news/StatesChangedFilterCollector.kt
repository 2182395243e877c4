package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.LayoutOutput

import kotlinx.coroutines.flow.FlowCollector

// Passes on only the state keys that the layout output has accessed.
class StatesChangedFilterCollector<T>(private val collector: FlowCollector<T>, private val output: LayoutOutput) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val stateKey = value as String
    if (output.accessedStateKeys.contains(stateKey)) {
      collector.emit(value)
    }
  }
}
