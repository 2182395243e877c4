/*
 * Deletes downloaded editions on the main coroutine scope by removing each issue through the issue
 * downloader and then cleaning its download directory with an ad manager. All three public entry
 * points pass through deleteEditionInCurrentContext. That helper suspends until the downloader
 * reports that cleanup has finished. A missing ad manager turns a deletion into a failure, and a
 * missing downloader skips the downloader steps.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.IOUtils
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {

    override fun deleteAllDownloadedEditions(onSuccess: (List<DownloadedEdition>) -> Unit, onFailure: () -> Unit) {
        Scopes.main.launchWithOuterScope {
            // This runs before the ad manager check, so issues are already removed when onFailure
            // is called.
            getIssueDownloader()?.deleteAllIssues(false)
            val adManager = adManagerProvider.get()

            if (adManager == null) {
                onFailure()
                return@launchWithOuterScope
            }

            // The list is read once, and that same list is passed to onSuccess as the set of
            // deleted editions.
            val deletedEditions = downloadedEditionsProvider.downloadedEditions()
            for (downloadedEdition in deletedEditions) {
                // Passing the resolved adManager means no further provider lookups are needed. The
                // Boolean result is ignored here.
                deleteEditionInCurrentContext(downloadedEdition.edition.id, adManager)
            }
            // Each deletion above suspends until its directory cleanup completes, so the cache is
            // cleaned only after every cleanup has finished.
            getIssueDownloader()?.cleanIssueCacheDir(context)
            onSuccess(deletedEditions)
        }
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId)
            // completion runs even when the deletion returned false.
            completion()
        }
    }

    override suspend fun deleteEditionAsync(editionId: UUID): Boolean {
        // The result is false only when no ad manager can be obtained.
        return Scopes.main.async {
            deleteEditionInCurrentContext(editionId)
        }.await()
    }

    private suspend fun deleteEditionInCurrentContext(editionId: UUID, adManager: AdManager? = null): Boolean {
        getIssueDownloader()?.deleteIssue(editionId)

        // An explicit adManager argument wins over the provider. Returning false here skips the
        // directory cleanup.
        val adManagerToUse = adManager ?: adManagerProvider.get() ?: return false

        // With no downloader, this resumes at once and the method still returns true.
        suspendCoroutine<Unit> { continuation ->
            val issueDownloader = getIssueDownloader()
            if (issueDownloader == null) {
                continuation.resume(Unit)
                return@suspendCoroutine
            }
            issueDownloader.cleanIssueDownloadDir(
                context,
                editionId.toString(),
                adManagerToUse,
                object : IOUtils.DeleteCompletion {
                    override fun onDeletionCompleted() {
                        // The continuation is resumed from a task posted to the main-thread
                        // executor.
                        mainThreadExecutor.execute {
                            continuation.resume(Unit)
                        }
                    }
                },
            )
        }
        return true
    }

    private fun getIssueDownloader(): IssueDownloader? = issueDownloaderProvider.get()
}
