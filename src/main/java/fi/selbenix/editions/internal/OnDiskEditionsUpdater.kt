/*
 * Keeps the application's downloaded editions in step with the editions database. The init block
 * subscribes to two flows on the main scope. Disk list changes rebuild a snapshot map of database
 * records. Database updates run a comparison of that snapshot against fresh lookups. The
 * comparison deletes, refreshes and re-downloads editions through the injected manager and
 * presenter.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.UUID
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class OnDiskEditionsUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    private val editionPresenter: EditionPresenterImpl
) {
    /**
     * Maps each on-disk edition id to the database record seen at the last disk refresh, or to
     * null when the database had none then.
     */
    var onDiskEditions: Map<UUID, Edition?> = mapOf()

    init {
        // Every database update emission runs one full comparison against the current snapshot.
        editionsDatabaseListProvider.getUpdateFlow().onEach {
            checkUpdates()
        }.launchIn(Scopes.main)

        onDiskEditionsProvider.onDiskEditionFlow.onEach {
            refreshOnDiskEditions(it)
        }.launchIn(Scopes.main)
    }

    private suspend fun refreshOnDiskEditions(onDiskEditions: List<OnDiskEditionsProvider.OnDiskData>) {
        // Values come from database lookups, not from the on-disk data, so the map holds versions
        // as known when the disk list last changed.
        this.onDiskEditions = onDiskEditions.associate { it.edition.id to editionsDatabaseListProvider.edition(it.edition.id) }
    }

    // Deletes on-disk editions missing from the database and re-downloads those whose package or metadata version changed.
    private suspend fun checkUpdates() {

            val editionsInDatabase: Map<UUID, Edition?> = onDiskEditions.keys.associateWith { editionsDatabaseListProvider.edition(it) }

            // An id whose lookup now returns null counts as deleted, whatever its stored value
            // was.
            val deletedEditions = editionsInDatabase.filterValues { it == null }.keys

            val onDiskEditionsWithPackageUpdate = onDiskEditions.filter {
                val edition = editionsInDatabase[it.key]
                // A null on either side excludes the entry; for example, stored packageVersion 3
                // against database 4 selects it.
                edition != null && it.value != null && it.value!!.packageVersion != edition.packageVersion
            }.values.filterNotNull()
            val onDiskEditionsWithMetadataUpdate = onDiskEditions.filter {
                val edition = editionsInDatabase[it.key]
                edition != null && it.value != null && it.value!!.metadataVersion != edition.metadataVersion
            }.values.filterNotNull()

            for (editionId in deletedEditions) {
                downloadedEditionsManager.deleteEditionAsync(editionId)
            }
            for (edition in onDiskEditionsWithPackageUpdate) {
                    downloadedEditionsManager.deleteEditionAsync(edition.id)
                    // The disk list is refreshed after each delete and before the download starts.
                    onDiskEditionsProvider.refresh()
                    try {
                        // A failed download is only logged, so the loop still reaches the
                        // remaining editions.
                        editionPresenter.downloadEdition(edition)
                    } catch (throwable: Throwable) {
                       Log.warn(throwable)
                    }

            }
            for (edition in onDiskEditionsWithMetadataUpdate) {
                downloadedEditionsManager.deleteEditionAsync(edition.id)
                onDiskEditionsProvider.refresh()

                    try {
                        editionPresenter.downloadEdition(edition)
                    } catch (throwable: Throwable) {
                        Log.warn(throwable)
                    }
            }
        }
    }
