/*
 * Receives each Int a flow emits and passes it, together with the held adapter, to
 * NewsPagerAdapter.handlePage.
 */
package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.FlowCollector

internal class NewsPagerAdapterFollowCurrentPageClosure2x2(
    private val adapter: NewsPagerAdapter
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        NewsPagerAdapter.handlePage(adapter, value)
    }
}
