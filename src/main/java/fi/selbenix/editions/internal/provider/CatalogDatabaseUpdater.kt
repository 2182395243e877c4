/*
 * Refreshes every organization database in the catalog and then reopens the catalog. The whole run
 * happens on the single-threaded fsWriteContext, while closing and opening the catalog are
 * switched onto the main scope's context. Between those two steps, one OrganizationDatabaseUpdater
 * per configured organization runs concurrently, and all of them must finish before the reopen. If
 * reopening throws IllegalStateException, the update runs once more before giving up.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.withOuterScopeContext
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * A dispatcher backed by one thread, so blocks run under this context execute one at a time.
 */
internal val fsWriteContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

internal class CatalogDatabaseUpdater(
    private val organizationURLs: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    private val catalogDatabase: CatalogDatabase
) {
    /**
     * Fetches updates asynchronously from the remotes. Suspends until updates are
     * complete.
     */
    suspend fun update(allowRetry: Boolean = true): Unit = withOuterScopeContext(fsWriteContext) {
        val mainContext = MainScope().coroutineContext

        // The close comes first and the reopen comes only after updateOrganizationDatabases
        // returns, so the updaters run while the catalog is closed.
        withOuterScopeContext(mainContext) { catalogDatabase.close() }
        updateOrganizationDatabases()

        try {
            withOuterScopeContext(mainContext) { catalogDatabase.open() }
        } catch (ex: IllegalStateException) {
            Log.error(ex)
            if (allowRetry) {
                Log.debug { "Opening databases failed, updating and trying again" }
                // The nested call passes allowRetry = false, so there is at most one retry. A
                // second failure is logged and returns.
                update(allowRetry = false)
            } else {
                Log.error { "Opening databases failed, giving up" }
            }
        }
    }

    private suspend fun CoroutineScope.updateOrganizationDatabases() {
        // Organizations for which getOrganizationDatabase returns null are dropped by mapNotNull
        // and get no updater.
        organizationURLs.entries.mapNotNull { organizationURL ->
            val organizationDatabase =
                catalogDatabase.getOrganizationDatabase(organizationURL.key)
            organizationDatabase?.let {
                OrganizationDatabaseUpdater(organizationURL.value, requestFactory, it)
            }
        }.map { updater ->
            Log.info("updating ${updater.url}....")
            // Each updater starts as an async child of the receiving scope. awaitAll suspends
            // until all have finished and rethrows a failure if any fails.
            async { updater.update() }
        }.awaitAll()
    }
}
