/*
 * Tracks edition downloads and publishes their state to observers. download asks the presenter to
 * start a download, stores the returned Cancelable and an entry in an id-keyed map, and the
 * presenter then reports back through the listener callbacks, each replacing that entry. After
 * every change a copy of the map is emitted on activeDownloadsFlow from a coroutine in
 * Scopes.main. The cancel and failure paths emit a CANCELLED or FAILED entry, then remove it and
 * emit again, so observers see the final state before the entry disappears. Completion work is
 * handed to EditionDidDownloadTask, which receives this coordinator.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager,
) : DownloadProgressListener {

    /**
     * Set by download to true only when no other download was tracked at that moment;
     * cancelOpenEditionAfterDownload clears it.
     */
    internal var openEditionAfterDownload: Boolean = false

    private val mutableActiveDownloads = mutableMapOf<UUID, EditionDownloadInformation>()
    internal val cancelables = mutableMapOf<UUID, Cancelable>()

    private val mutableActiveDownloadsFlow =
        MutableSharedFlow<Map<UUID, EditionDownloadInformation>>()
    val activeDownloadsFlow = mutableActiveDownloadsFlow.asSharedFlow()
    val activeDownloads get() = mutableActiveDownloads

    internal val mutableOpenEditionRequestFlow = MutableSharedFlow<EditionOpenInformation>()
    val openEditionRequestFlow = mutableOpenEditionRequestFlow.asSharedFlow()

    private val mutableErrorFlow = MutableSharedFlow<EditionDownloadError>()
    val errorFlow = mutableErrorFlow.asSharedFlow()

    private fun cancelDownload(edition: Edition) {
        Scopes.main.launch {
            cancel(edition)
        }
    }

    /**
     * Emits the error first, then shows a FAILED entry with full progress and a no-op cancel, then
     * drops both the entry and its Cancelable.
     */
    private fun downloadFailed(edition: Edition, error: Throwable?) {
        Scopes.main.launch {
            mutableErrorFlow.emit(EditionDownloadError(edition, error))

            mutableActiveDownloads[edition.id] = EditionDownloadInformation(
                edition = edition,
                progress = 1.0f,
                state = EditionDownloadState.FAILED,
                cancelCallback = { },
            )

            notifyActiveDownloads()

            cancelables.remove(edition.id)
            mutableActiveDownloads.remove(edition.id)

            notifyActiveDownloads()
        }
    }

    internal suspend fun notifyActiveDownloads() {
        // toMap copies the map, so collectors get a snapshot that later writes to
        // mutableActiveDownloads do not change.
        mutableActiveDownloadsFlow.emit(mutableActiveDownloads.toMap())
    }

    suspend fun cancel(edition: Edition) {
        // An id with no stored Cancelable is skipped by the safe call, and the state updates below
        // still run.
        cancelables[edition.id]?.cancel()
        cancelables.remove(edition.id)

        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = 0.0f,
            state = EditionDownloadState.CANCELLED,
            cancelCallback = { },
        )
        notifyActiveDownloads()

        mutableActiveDownloads.remove(edition.id)
        notifyActiveDownloads()

        // Asks the manager to delete the edition by id and ignores the completion callback.
        downloadedEditionsManager.deleteEdition(edition.id) { }
    }

    fun cancelOpenEditionAfterDownload() {
        openEditionAfterDownload = false
    }

    fun download(edition: Edition, pageToOpen: Int? = null) {
        // A null result from the presenter returns early, so no entry is added and
        // openEditionAfterDownload keeps its old value.
        val cancelable = editionPresenter.downloadEdition(edition, this) ?: return
        // Read before the new entry is inserted: starting one download on an empty map gives true,
        // while starting a second one while the first is still tracked gives false.
        openEditionAfterDownload = mutableActiveDownloads.isEmpty()
        cancelables[edition.id] = cancelable

        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = -1.0f,
            state = EditionDownloadState.DOWNLOADING,
            pageToOpen = pageToOpen,
            cancelCallback = { cancelDownload(edition) },
        )
        Scopes.main.launch {
            notifyActiveDownloads()
        }
    }

    override fun editionWillStartDownload(edition: Edition) {
        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = 0.0f,
            state = EditionDownloadState.DOWNLOADING,
            pageToOpen = mutableActiveDownloads[edition.id]?.pageToOpen,
            cancelCallback = { cancelDownload(edition) },
        )

        Scopes.main.launch {
            notifyActiveDownloads()
        }
    }

    override fun editionDidDownload(edition: Edition) {
        Scopes.main.launchWithOuterScope {
            EditionDidDownloadTask(this@EditionsDownloadCoordinator, edition).run()
        }
    }

    override fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        preparingForPresentation: Boolean,
        bytesDownloaded: Long,
        bytesToDownload: Long,
    ) {
        // Once preparing for presentation, the entry's cancel callback does nothing, so it can no
        // longer be cancelled through it.
        val cancelAction = if (preparingForPresentation) {
            { }
        } else {
            { cancelDownload(edition) }
        }

        val state = if (preparingForPresentation) {
            EditionDownloadState.PREPARING_FOR_PRESENTATION
        } else {
            EditionDownloadState.DOWNLOADING
        }

        mutableActiveDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = progress,
            state = state,
            pageToOpen = mutableActiveDownloads[edition.id]?.pageToOpen,
            cancelCallback = cancelAction,
        )
        Log.debug("Updating download information from download: $progress")
        Scopes.main.launch {
            notifyActiveDownloads()
        }
    }

    override fun editionDidFailDownload(edition: Edition, error: Throwable?) {
        downloadFailed(edition, error)
    }

    override fun editionDownloadCanceled(edition: Edition) {
    }

}
