/*
 * Keeps a local organization catalog database current from a remote URL. update() asks for a diff
 * when the database already has metadata, and otherwise downloads the whole catalog. Both requests
 * load the body into memory on the network context. The response is then routed by its
 * Content-Type: a SQLite body overwrites the database file, and a diff body is applied as UTF-8
 * text. A diff that fails to apply starts a full download, and request errors are logged rather
 * than thrown.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import kotlinx.coroutines.withContext

internal class OrganizationDatabaseUpdater(val url: String, val requestFactory: UrlAsyncFactory, val organizationCatalogDatabase: OrganizationCatalogDatabase) {
    suspend fun update() {
        // The stored issues hash and generation identify the local state for the server; no
        // metadata means nothing to diff against.
        organizationCatalogDatabase.metadata()?.let {
            startDiffCatalogUpdate(it.issuesHash, it.generation)
        } ?: run {
            startFullCatalogUpdate()
        }
    }

    private suspend fun startFullCatalogUpdate() {
        withContext(CoroutineContexts.network) {
            RichieErrorReporting.addBreadcrumb("Full catalog URL: $url")

            try {
                val response = requestFactory.makeMemory(url)
                this@OrganizationDatabaseUpdater.processDatabaseResponse(response)
            } catch (exception: Exception) {
                Log.warn("Error updating organization catalog: ${this@OrganizationDatabaseUpdater.organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
            }
        }
    }

    private suspend fun startDiffCatalogUpdate(hash: String, generation: String?) {
        withContext(CoroutineContexts.network) {
            // A trailing slash is removed to avoid a double slash, e.g. url "base/", hash "h1" and
            // generation null give "base/diff/h1?generation=null", since a null generation is
            // interpolated as text.
            val diffUrl = "${this@OrganizationDatabaseUpdater.url.removeSuffix("/")}/diff/${hash}?generation=${generation}"

            RichieErrorReporting.addBreadcrumb("Diff URL: $diffUrl")

            try {
                val response = requestFactory.makeMemory(diffUrl)
                this@OrganizationDatabaseUpdater.processDatabaseResponse(response)
            } catch (exception: Exception) {
                Log.warn("Error getting diff for organization catalog: ${this@OrganizationDatabaseUpdater.organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
            }
        }
    }

    private suspend fun processDatabaseResponse(response: UrlDownloadResponse.Memory) {
        // Responses of an unknown type are dropped without any log entry.
        when (this.responseType(response)) {
            ResponseType.SQLITE3 -> this.processFullDatabaseResponse(response.bytes)
            ResponseType.DIFF -> this.processDiffDatabaseResponse(response.bytes)
            else -> Unit
        }
    }

    private suspend fun processFullDatabaseResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            // The write result is only logged, so update() still returns normally on failure.
            if (!Helpers.saveBytesToDisk(File(this@OrganizationDatabaseUpdater.organizationCatalogDatabase.path), bytes)) {
                Log.error("Error saving catalog DB")
            }
        }
    }

    private suspend fun processDiffDatabaseResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            // A diff that cannot be applied falls back to downloading the whole catalog
            if (!this@OrganizationDatabaseUpdater.organizationCatalogDatabase.applyDiff(String(bytes, Charsets.UTF_8))) {
                // This runs nested inside the file-write context; the full update switches to the
                // network context and catches its own errors.
                this@OrganizationDatabaseUpdater.startFullCatalogUpdate()
            }
        }
    }

    /**
     * Matching is on the exact header string, so a missing header or one with parameters such as a
     * charset maps to UNKNOWN.
     */
    private fun responseType(response: UrlDownloadResponse.Memory): ResponseType = when (response.responseHeader("Content-Type")) {
        "application/vnd.sqlite3" -> ResponseType.SQLITE3
        "application/x-richie-sqlite-diff" -> ResponseType.DIFF
        else -> ResponseType.UNKNOWN
    }

    enum class ResponseType { DIFF, SQLITE3, UNKNOWN }
}
