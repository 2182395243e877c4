/*
 * Publishes the list of downloaded editions, newest first, on a shared flow. Collectors started in
 * init rerun load whenever an active download reports COMPLETED or an edition is deleted, and
 * callers may also call load directly. Because the flow has no replay, a subscriber only sees
 * lists emitted after it starts collecting.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class DownloadedEditionsFragmentContentProvider(
    private val editionsStandalone: EditionsStandalone,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope
) {
    /**
     * With no replay or buffer, emit suspends until every current subscriber takes the list, and a
     * list emitted while nobody is collecting is lost.
     */
    private val contentMutableFlow: MutableSharedFlow<List<Edition>> = MutableSharedFlow()
    val contentFlow: SharedFlow<List<Edition>> = contentMutableFlow.asSharedFlow()

    init {
        // The map may hold downloads in any state, and only an entry in COMPLETED triggers a
        // reload, so progress updates alone cause no query.
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            if (activeDownloads.isNotEmpty() && activeDownloads.any { it.value.state == EditionDownloadState.COMPLETED }) {
                load()
            }
        }.launchIn(scope)
        editionsDeleter.getDeletedEditionFlow().onEach {
            load()
        }.launchIn(scope)
    }

    suspend fun load() {
        withOuterScopeContext(CoroutineContexts.main) {
            // Only the Edition of each downloaded entry is kept, then sorted by date descending:
            // the comparator passes the second argument first, so dates 1 and 3 come out as 3, 1.
            val downloadedEditions =
                editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions().map {
                    it.edition
                }

            // Newest first
            val downloadedEditionsSorted = downloadedEditions.sortedWith { editionTimestamp, other ->
                compareValues(
                    other.date, editionTimestamp.date
                )
            }
            contentMutableFlow.emit(downloadedEditionsSorted)
        }
    }
}
