package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.common.Scopes
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Handle what should happen when user selects an edition, taps on edition grid.
 * If edition is downloaded we should open it.
 * If edition download is already in progress we should cancel the download.
 * Otherwise the download is started.
 */
class EditionTapHandler internal constructor(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionsPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator
) {
    init {
        // Opens editions requested by the download coordinator
        downloadCoordinator.openEditionRequestFlow.onEach { (edition, pageToOpen) ->
            val handleResult: (OpenError?) -> Unit = { error ->
                if (error != null) {
                    RichieErrorReporting.addBreadcrumb("Opened edition, id: ${edition.id}, title: ${edition.productTag} / ${edition.title}")
                }
            }
            if (pageToOpen != null) {
                editionsPresenter.openEdition(edition, context, pageToOpen, handleResult)
            } else {
                editionsPresenter.openEdition(edition, context, handleResult)
            }
        }.launchIn(Scopes.main)
    }

    fun handleTap(edition: Edition, pageToOpen: Int? = null) {
        if (downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            downloadCoordinator.cancelOpenEditionAfterDownload()
            if (pageToOpen != null) {
                editionsPresenter.openEdition(
                    edition,
                    context,
                    pageToOpen
                ) { }
            } else {
                editionsPresenter.openEdition(edition, context) { }
            }
        } else {
            val information = downloadCoordinator.activeDownloads[edition.id]
            if (information != null) {
                information.cancelCallback.invoke()
            } else {
                downloadCoordinator.download(edition, pageToOpen)
            }
        }
    }
}
