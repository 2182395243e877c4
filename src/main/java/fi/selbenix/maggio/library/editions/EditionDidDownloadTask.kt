package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition

internal class EditionDidDownloadTask(
    private val coordinator: EditionsDownloadCoordinator,
    private val edition: Edition,
) {
    suspend fun run() {
        edition.let { edition ->
            // Read the page to open before the active download entry is replaced and removed.
            val pageToOpen = coordinator.activeDownloads[edition.id]?.pageToOpen
            coordinator.activeDownloads[edition.id] = EditionDownloadInformation(
                edition,
                1.0f,
                EditionDownloadState.COMPLETED
            ) {}
            coordinator.notifyActiveDownloads()
            coordinator.cancelables.remove(edition.id)
            coordinator.activeDownloads.remove(edition.id)
            coordinator.notifyActiveDownloads()
            // Ask for the edition to be opened if that was requested for this download.
            if (coordinator.openEditionAfterDownload) {
                coordinator.mutableOpenEditionRequestFlow.emit(
                    EditionOpenInformation(edition, pageToOpen)
                )
            }
        }
    }
}
