package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pull to refresh of an editions screen: a pull updates the editions feed, and the refresh
 * indicator shows while a feed update is running.
 */
internal class RefreshableEditionsContainerController(
    private val refreshContainer: SwipeRefreshLayout,
    scope: CoroutineScope,
) {
    init {
        refreshContainer.setOnRefreshListener {
            scope.launch {
                val editionsStandalone = Provider.editionsStandalone.value()
                if (editionsStandalone == null) {
                    refreshContainer.isRefreshing = false
                } else {
                    editionsStandalone.updateFeed()
                }
            }
        }
        scope.launch {
            Provider.editionsStandalone.value()?.updateCycleFlow?.collect { state ->
                refreshContainer.isRefreshing = state == EditionsStandalone.UpdateCycleState.UPDATING
            }
        }
    }
}
