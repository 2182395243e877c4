/*
 * Opens an edition from a fragment, either directly when it is already downloaded or after a
 * download it starts or rejoins. openEdition resolves the edition, shows its cover, then opens it,
 * or watches the download coordinator's progress and open-request flows in the given scope until
 * that edition's open request arrives. downloadingEdition is the state shared by the download path
 * and cancelDownload. Every close emits on a shared flow that the fragment gets from
 * getViewShouldClose.
 */
package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import android.view.View
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.openEditionAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.getEditionUpdatingFeedIfNeeded
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionOpenerFragmentController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    val binding: MFragmentEditionOpenerBinding,
    private val scope: CoroutineScope
) {
    var downloadingEdition: Edition? = null
    /**
     * Has no replay, so an emission made while nothing collects is dropped; collect
     * getViewShouldClose before calling openEdition.
     */
    private val closeFlow = MutableSharedFlow<Unit>()

    suspend fun openEdition(openingInfo: EditionOpeningInfo): Boolean {
        // False means the edition could not be resolved, and nothing is shown or started.
        val edition = editionsStandalone.getEditionUpdatingFeedIfNeeded(openingInfo) ?: return false
        val downloadedEditionsProvider = editionsStandalone.editions.downloadedEditionsProvider
        val alreadyDownloaded = downloadedEditionsProvider.isEditionDownloaded(edition.id)

        configureCover(edition, binding.editionOpenerCover, editionsStandalone.editions.editionCoverProvider)

        if (alreadyDownloaded) {
            val error = editionsStandalone.editions.editionPresenter.openEditionAsync(
                edition = edition,
                context = context,
                additionalEventId = openingInfo.page,
            )

            // On an open error the view stays open and false is returned; true covers both a
            // direct open and a started or joined download.
            if (error != null) {
                Log.warn { "Error opening edition: $error" }
                return false
            }
            close()
        } else {
            downloadingEdition = edition

            val downloadCoordinator = editionsStandalone.downloadCoordinator

            // Checked before subscribing so that rejoining a running download does not start a
            // second one, while progress still shows.
            val alreadyDownloading =
                downloadCoordinator.activeDownloads[edition.id] != null

            downloadCoordinator.activeDownloadsFlow
                .onEach { map ->
                    val downloadInformation = map[edition.id] ?: return@onEach
                    updateDownloadProgressView(
                        cover = binding.editionOpenerCover.mImage,
                        loadingProgressView = binding.editionOpenerCover.mIssueLoadingProgress,
                        downloadInformation = downloadInformation
                    )
                }
                .launchIn(scope)

            downloadCoordinator.openEditionRequestFlow
                .onEach {
                    if (it.edition.id == edition.id) {
                        // Cleared before closing so that a later cancelDownload does not cancel a
                        // download that has already finished.
                        downloadingEdition = null
                        close()
                    }
                }
                .launchIn(scope)

            if (!alreadyDownloading) {
                downloadCoordinator.download(
                    edition = edition,
                    pageToOpen = openingInfo.page,
                )
            }
        }

        return true
    }

    fun cancelDownload() {
        // The pending open request is cancelled even when no download is tracked here.
        editionsStandalone.downloadCoordinator.cancelOpenEditionAfterDownload()
        val edition = downloadingEdition ?: return
        downloadingEdition = null
        // Cancelling suspends, so it runs in a coroutine and the caller is not blocked.
        scope.launchWithOuterScope {
            editionsStandalone.downloadCoordinator.cancel(edition)
        }
    }

    suspend fun close() {
        binding.editionOpenerCover.mImage.setImageDrawable(null)
        binding.editionOpenerCover.mImage.visibility = View.GONE
        binding.editionOpenerSpinner.visibility = View.VISIBLE
        closeFlow.emit(Unit)
    }

    fun getViewShouldClose(): SharedFlow<Unit> {
        return closeFlow.asSharedFlow()
    }
}
