/*
 * Wraps an Editions instance and connects it to app-level feedback. Feed updates are reported on
 * two shared flows that replay the latest value. Download errors from the coordinator become
 * either a paywall presentation or a long toast, collected on the main scope. The download
 * coordinator, tap handler and deleter are all built from the same Editions instance, so they
 * share its presenter and downloaded-edition manager. Instances come from create, which returns
 * null when the library cannot be set up, and logout cleanup cancels active downloads before
 * deleting stored editions.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context
import android.widget.Toast
import fi.selbenix.Richie
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.analytics.EditionsScreenIdUpdatingAnalytics
import fi.selbenix.maggio.library.analytics.LibraryAnalyticsEventLogger
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Standalone edition functionality. This includes initializing the Editions library, the
 * feed update flows, the download coordinator/tap handler/etc, and error handling.
 */
class EditionsStandalone(
    val editions: Editions,
    context: Context,
    downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val localeContext: LocaleContext,
) {
    enum class UpdateState {
        UPDATE_FAILED,
        UPDATED,
    }

    /**
     * Replay of one with DROP_OLDEST means tryEmit never fails for lack of space, and a late
     * collector sees only the most recent result.
     */
    private val updateFeedMutableFlow = MutableSharedFlow<UpdateState>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val updateFlow = updateFeedMutableFlow.asSharedFlow()

    enum class UpdateCycleState {
        UPDATING,
        FINISHED,
    }

    /**
     * Buffered like updateFlow; each feed update emits UPDATING when it starts and FINISHED once
     * the Editions callback runs, whether or not it succeeded.
     */
    private val updateCycleMutableFlow = MutableSharedFlow<UpdateCycleState>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val updateCycleFlow = updateCycleMutableFlow.asSharedFlow()

    val downloadCoordinator = EditionsDownloadCoordinator(editions.editionPresenter, editions.downloadedEditionsManager)
    val editionTapHandler = EditionTapHandler(
        context,
        editions.downloadedEditionsProvider,
        editions.editionPresenter,
        downloadCoordinator,
    )
    val editionsDeleter = EditionsDeleter(editions.downloadedEditionsManager)

    init {
        downloadCoordinator.errorFlow
            .onEach {
                // Only a DownloadInfoException goes to the paywall presenter; any other error,
                // including a null one, is shown as a toast with its message.
                val downloadInfoException = it.error as? DownloadInfoException
                if (downloadInfoException == null) {
                    showError(it.error?.message)
                } else {
                    val presentedError = downloadFailurePaywallPresenter.handleEditionDidFailLoading(
                        it.edition,
                        downloadInfoException,
                    )
                    // A false result means the presenter showed nothing, so a toast follows:
                    // NoEntitlements gets a localized text, and any other DownloadInfoException
                    // uses its own message.
                    if (!presentedError) {
                        val message = if (downloadInfoException == DownloadInfoException.NoEntitlements) {
                            localeContext.getString(R.string.ui_error_downloading_edition_no_entitlements)
                        } else {
                            (it.error as DownloadInfoException).message
                        }
                        showError(message)
                    }
                }
            }
            .launchIn(Scopes.main)
    }

    fun updateFeed() {
        // Public entry point that needs no completion callback.
        updateFeed { }
    }

    private fun updateFeed(completion: () -> Unit) {
        updateCycleMutableFlow.tryEmit(UpdateCycleState.UPDATING)
        editions.updateFeed { success ->
            updateFeedMutableFlow.tryEmit(if (success) UpdateState.UPDATED else UpdateState.UPDATE_FAILED)
            updateCycleMutableFlow.tryEmit(UpdateCycleState.FINISHED)
            // Completion runs after both flow emissions, so a caller resumed here already finds
            // the final state in updateFlow and updateCycleFlow.
            completion.invoke()
        }
    }

    private fun showError(message: String?) {
        // The message is put into the localized template; a null message becomes the literal
        // "Unknown error".
        val errorToShow = localeContext.getString(
            R.string.ui_error_downloading_edition,
            message ?: "Unknown error",
        )
        toastPoster.post(errorToShow, Toast.LENGTH_LONG)
    }

    fun cleanupOnLogout() {
        // Runs in a coroutine on the main scope, so the method returns before cancellation and
        // deletion finish. The list of editions to delete is read only after every active download
        // has been cancelled.
        Scopes.main.launchWithOuterScope {
            // First stop all downloads
            for (activeDownload in downloadCoordinator.activeDownloads.values) {
                activeDownload.cancelCallback()
            }

            // Then delete all downloaded editions
            val downloadedEditions = editions.downloadedEditionsProvider.downloadedEditions().map(DownloadedEdition::edition)
            for (edition in downloadedEditions) {
                Log.debug("Deleting edition ${edition.title}")
                editionsDeleter.deleteEdition(edition)
            }
        }
    }

    /**
     * Resumes with Unit whether the update succeeded or failed; callers read updateFlow for the
     * outcome.
     */
    suspend fun suspendUpdateFeed() = suspendCancellableCoroutine<Unit> { cancellableContinuation ->
        updateFeed {
            cancellableContinuation.resume(Unit)
        }
    }

    companion object {
        suspend fun create(
            richie: Richie,
            tokenProvider: TokenProvider,
            context: Context,
            userProfile: UserProfile,
            downloadFailurePaywallPresenter: EditionsDownloadFailurePaywallPresenter,
            toastPoster: ForegroundToastPoster,
            localeContext: LocaleContext,
        ): EditionsStandalone? {
            // Any Throwable from richie.editions is logged and turned into null, and a null result
            // makes create return null, so callers must cope with editions being unavailable.
            val editions = try {
                richie.editions(
                    tokenProvider,
                    EditionsScreenIdUpdatingAnalytics(LibraryAnalyticsEventLogger),
                    EditionsConfiguration(userProfile.storageLocation),
                )
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            } ?: return null

            return EditionsStandalone(
                editions,
                context,
                downloadFailurePaywallPresenter,
                toastPoster,
                localeContext,
            )
        }
    }
}
