/*
 * Deletes a downloaded edition through DownloadedEditionsManager, then broadcasts that Edition on
 * a shared flow. deleteEdition starts the deletion and then emits, and getDeletedEditionFlow hands
 * observers a read-only view of the same stream.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsDeleter internal constructor(
    private val downloadedEditionsManager: DownloadedEditionsManager,
) {

    /**
     * With default settings there is no replay, so only collectors already subscribed receive a
     * deletion.
     */
    private val deletedEditionMutableFlow = MutableSharedFlow<Edition>()

    private val deletedEditionFlow = deletedEditionMutableFlow.asSharedFlow()

    suspend fun deleteEdition(edition: Edition) {
        downloadedEditionsManager.deleteEditionAsync(edition.id)
        // Emitting in a coroutine launched on Scopes.main lets deleteEdition return without
        // waiting for collectors.
        Scopes.main.launch {
            deletedEditionMutableFlow.emit(edition)
        }
    }

    fun getDeletedEditionFlow(): SharedFlow<Edition> = deletedEditionFlow
}
