package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.IOUtils
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
    private val adManagerProvider: ProviderSingleWrapper<AdManager>,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
) : DownloadedEditionsManager {

    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        Scopes.main.launchWithOuterScope {
            getIssueDownloader()?.deleteAllIssues(false)
            val adManager = adManagerProvider.get()

            if (adManager == null) {
                completion()
                return@launchWithOuterScope
            }

            for (downloadedEdition in downloadedEditionsProvider.downloadedEditions()) {
                deleteEditionInCurrentContext(downloadedEdition.edition.id, adManager)
                onDeletedEdition(downloadedEdition.edition.id)
            }
            getIssueDownloader()?.cleanIssueCacheDir(context)
            completion()
        }
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId)
            completion()
        }
    }

    override suspend fun deleteEditionAsync(editionId: UUID) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId)
        }
    }

    private suspend fun deleteEditionInCurrentContext(editionId: UUID, adManager: AdManager? = null) {
        getIssueDownloader()?.deleteIssue(editionId)

        val adManagerToUse = adManager ?: adManagerProvider.get() ?: return

        suspendCoroutine<Unit> { continuation ->
            getIssueDownloader()?.cleanIssueDownloadDir(
                context,
                editionId.toString(),
                adManagerToUse,
                object : IOUtils.DeleteCompletion {
                    override fun onDeletionCompleted() {
                        mainThreadExecutor.execute {
                            continuation.resume(Unit)
                        }
                    }
                },
            )
        }
    }

    private fun getIssueDownloader(): IssueDownloader? = issueDownloaderProvider.get()
}
