/*
 * Opens the edition named by an EditionOpeningInfo, falling back to an issue bookmark or an error
 * alert. The public openEdition gets the editions standalone from Provider and looks up the
 * edition. It then asks the library view controller to show that product, and calls the tap
 * handler with the requested page only when the controller reports true. Each getter reads its
 * Single from Provider again on every access.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.ui.editions.showEditionOpenErrorAlert
import io.reactivex.Single

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class EditionsInteractiveOpener {

    suspend fun openEdition(info: EditionOpeningInfo) {
        // If valueOrNull gives null or the Optional is empty, the error alert is shown instead of
        // a lookup.
        val editionsStandalone = editionsStandalone.valueOrNull()?.value
        if (editionsStandalone == null) {
            showErrorAlert(info)
            return
        }

        val edition = editionsStandalone.getEditionUpdatingFeedIfNeeded(info)

        if (edition != null) {
            openEdition(editionsStandalone, edition, info)
        } else {
            showErrorAlert(info)
        }
    }

    private suspend fun openEdition(
        editionsStandalone: EditionsStandalone,
        edition: Edition,
        info: EditionOpeningInfo,
    ) {
        // A false answer, including when no library view controller is available, opens the issue
        // as a bookmark instead.
        if (showEdition(edition)) {
            editionsStandalone.editionTapHandler.handleTap(edition, info.page)
        } else {
            navigationCoordinator.valueOrNull()?.openIssueBookmark(info)
        }
    }

    private val editionsStandalone: Single<Optional<EditionsStandalone>>
        get() = Provider.editionsStandalone.single

    private val libraryViewController: Single<LibraryViewController>
        get() = Provider.libraryViewController.single

    private val navigationCoordinator: Single<NavigationCoordinator>
        get() = Provider.navigationCoordinator.single

    private val uiContext: Single<Context>
        get() = Provider.uiContext.single

    private suspend fun showEdition(edition: Edition): Boolean =
        libraryViewController.valueOrNull()?.let {
            // Suspends until showProduct calls back, and the Boolean it passes becomes the result.
            suspendCoroutine { continuation -> it.showProduct(edition.productTag, edition.id, continuation::resume) }
        } ?: false

    private suspend fun showErrorAlert(
        info: EditionOpeningInfo,
    ) {
        // Without a UI context, no alert is shown.
        uiContext.valueOrNull()?.let { context ->
            showEditionOpenErrorAlert(context, info)
        }
    }
}
