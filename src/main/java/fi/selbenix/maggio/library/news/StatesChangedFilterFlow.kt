/*
 * Each collect call collects the upstream again, wrapping the downstream collector in a
 * StatesChangedFilterCollector that holds the layout output.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.n3k.LayoutOutput

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StatesChangedFilterFlow(private val upstream: Flow<Any?>, private val output: LayoutOutput) : Flow<Any?> {
  override suspend fun collect(collector: FlowCollector<Any?>) {
    upstream.collect(StatesChangedFilterCollector(collector, output))
  }
}
