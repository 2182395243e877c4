/*
 * Serves edition queries from a local catalog database and refreshes that database from
 * per-organization issue-list URLs. One mutex is shared with the database. The suspend lookups
 * here take that mutex on the file-system context, and a refresh holds it while the updater runs.
 * After each refresh a Unit signal goes out on the update flow so collectors can query again.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Paginator
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class EditionsDatabaseListProvider(
    catalogsDatabasePath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue,
) {
    private val mutex = Mutex()

    /**
     * No replay and one buffered slot with DROP_LATEST, so only current collectors see a signal,
     * and a signal sent while one is still pending is dropped instead of suspending.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_LATEST,
    )
    private val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    private val catalogDatabase = CatalogDatabase(
        editionOrgs,
        catalogsDatabasePath,
        mutex,
    ).also {
        // A failed open is only logged, so construction still succeeds.
        runCatching { it.open() }
            .onFailure { Log.warn(it) }
    }

    private val catalogDatabaseUpdater = CatalogDatabaseUpdater(
        editionOrgs.associateWith {
            // Each org maps to the template with its placeholder filled, e.g. org "a" turns
            // "x/{{org}}" into "x/a".
            editionsIssueListUrlTemplate.replace("{{org}}", it)
        },
        UrlAsyncFactory(downloadQueue),
        catalogDatabase,
    )

    fun editions(tags: List<String>?, startDate: Date?, endDate: Date?, limit: Int?): Paginator {
        // Tags that ProductTag.from cannot map are dropped, and a null list is passed on as null.
        return catalogDatabase.editions(
            tags?.mapNotNull(ProductTag::from),
            startDate,
            endDate,
            limit,
        )
    }

    fun editions(title: String, productTag: String, limit: Int?): Paginator {
        // An unrecognised tag returns an empty paginator without querying the database.
        val tag = ProductTag.from(productTag) ?: return EmptyPaginator()
        return catalogDatabase.editions(title, tag, limit)
    }

    suspend fun edition(uuid: UUID) = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.edition(uuid)
        }
    }

    suspend fun editionCounts(productTags: List<String>?) = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.editionCounts(
                productTags?.mapNotNull(ProductTag::from),
            )
        }
    }

    fun getUpdateFlow() = updateFlow

    suspend fun products() = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.products()
        }
    }

    private var catalogUpdateJob: Job? = null

    // Reuses a running update job; otherwise starts one that refreshes the catalog
    // and then signals the update flow.
    suspend fun update(): Job = withOuterScopeContext(fsWriteContext) {
        catalogUpdateJob ?: launchWithOuterScope {
            mutex.withLock {
                catalogDatabaseUpdater.update()
                async { mutableUpdateFlow.emit(Unit) }
            }
            // Cleared when the refresh finishes so the next update() call starts a new job.
            catalogUpdateJob = null
        }.also { catalogUpdateJob = it }
    }
}
