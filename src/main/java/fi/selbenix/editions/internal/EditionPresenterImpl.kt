/*
 * Starts edition downloads through a download coordinator, and prepares or launches the reader for
 * downloaded editions through an issue downloader. Downloads are deduplicated per edition id.
 * downloadOperations and downloadProgressListeners hold the live operation and its listener list
 * until the coordinator reports completion, failure or cancel, and a later caller for the same id
 * joins that list. Opening uses the separate issueDownloaderListeners map, which allows one open
 * per edition at a time; the entry is cleared when the downloader reports ready or finished. The
 * index-taking overloads store a zero-based reading position before delegating, and a suspend
 * wrapper turns the callback download into a coroutine call.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.reader.editions.ReadingProgressStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * spreadSelectionFrameColor is mutable and is only read when an open intent is built, so a change
 * applies to every open that reaches onIssueReady afterwards.
 */
internal class EditionPresenterImpl(
    context: Context,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val issueDownloaderProvider: ProviderSingleWrapper<IssueDownloader>,
    var spreadSelectionFrameColor: Int = 0x3B79BF,
) : EditionPresenter {
    /**
     * Written only by the overloads that take indexToOpen, before they delegate to the plain open
     * methods.
     */
    private val progressStore = ReadingProgressStore(context)

    private val editionDownloadCoordinator =
        IssueDownloadCoordinator(context, issueDownloaderProvider)

    /**
     * Keyed by edition id. A present entry means an open for that edition is in flight, and both
     * open paths then refuse a second one with EDITION_ALREADY_BEING_OPENED.
     */
    private val issueDownloaderListeners =
        mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()
    private val downloadOperations: MutableMap<UUID, Cancelable> =
        mutableMapOf() // track all download operations separately
    /**
     * The list stored here is the same object the coordinator callbacks iterate over, so a
     * listener added while a download runs receives the remaining events of that download.
     */
    private val downloadProgressListeners =
        mutableMapOf<UUID, MutableList<DownloadProgressListener>>() // the listeners of each download operation

    override fun downloadEdition(
        edition: Edition,
        downloadProgressListener: DownloadProgressListener,
    ): Cancelable? {
        val editionId = edition.id
        val onDiskEditionData = onDiskEditionsProvider.onDiskEditions[editionId]

        // avoid multiple download requests for the same edition
        val previousOperation = downloadOperations[editionId]
        // A canceled operation left in the map does not block a new request; the new download
        // replaces it under the same key.
        if (previousOperation != null && !previousOperation.isCanceled) {
            downloadProgressListeners[editionId]?.add(downloadProgressListener)
            return previousOperation
        }

        // An edition that is on disk but not ready to be prepared for presentation falls through
        // and is downloaded again. Only a ready one is rejected, and that is reported through the
        // listener with a null return rather than by throwing.
        if (onDiskEditionData != null) {
            if (onDiskEditionData.isReadyToBePreparedForPresentation) {
                downloadProgressListener.editionDidFailDownload(
                    edition,
                    Exception("Edition $editionId is already downloaded"),
                )
                return null
            }
        }

        val valuesFromEdition = downloadValuesFromEdition(edition)
        // Captured by the callback object below and also stored in downloadProgressListeners, so
        // both refer to one list.
        val listeners = mutableListOf(downloadProgressListener)

        val operation = editionDownloadCoordinator.downloadIssue(
            issueID = editionId,
            downloadValues = valuesFromEdition,
            listener = object : IssueDownloadCoordinator.DownloadProgressListener {
                override fun editionDidDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }

                    // Entries are removed before any listener is notified, so a listener that
                    // calls downloadEdition from its callback starts a fresh request instead of
                    // being handed the finished operation.
                    downloadOperations.remove(editionId) // task completed, don't need to keep it anymore
                    downloadProgressListeners.remove(editionId)

                    // Listeners are notified inside the refresh callback rather than directly,
                    // after the on-disk editions were asked to reload.
                    onDiskEditionsProvider.refresh {
                        listeners.forEach { it.editionDidDownload(edition) }
                    }
                }

                override fun editionDidFailDownload(editionId: UUID, e: Throwable?) {
                    Log.debug { "edition id: $editionId, exception: $e" }

                    downloadOperations.remove(editionId) // task failed, don't need to keep it anymore
                    downloadProgressListeners.remove(editionId)

                    listeners.forEach { it.editionDidFailDownload(edition, e) }
                }

                override fun editionDownloadCanceled(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }

                    downloadOperations.remove(editionId) // task canceled, don't need to keep it anymore
                    downloadProgressListeners.remove(editionId)

                    listeners.forEach { it.editionDownloadCanceled(edition) }
                }

                override fun editionDownloadProgress(
                    editionId: UUID,
                    downloadProgress: Float,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                    isBeingPreparedForPresentation: Boolean,
                ) {
                    Log.verbose { "edition id: $editionId, progress: $downloadProgress, downloaded bytes: $downloadedBytes, expected total bytes: $expectedTotalBytes, is being prepared for presentation: $isBeingPreparedForPresentation" }

                    // The argument order changes here: the coordinator passes the byte counts
                    // before the preparation flag, while the outward listener takes the flag
                    // first.
                    listeners.forEach { it.editionDownloadProgress(
                        edition,
                        downloadProgress,
                        isBeingPreparedForPresentation,
                        downloadedBytes,
                        expectedTotalBytes,
                    ) }
                }

                override fun editionWillStartDownload(editionId: UUID) {
                    Log.debug { "edition id: $editionId" }

                    listeners.forEach { it.editionWillStartDownload(edition) }
                }
            },
        )

        // Registered after downloadIssue returns, and cleared again by whichever of the three
        // terminal callbacks fires.
        downloadOperations[editionId] = operation
        downloadProgressListeners[editionId] = listeners

        return operation
    }

    override fun getOpenEditionIntent(
        edition: Edition,
        onIntentReady: (intent: Intent?, error: OpenError?) -> Unit,
    ) {
        val editionId = edition.id

        // Checked before the in-flight check, so an edition that is not downloaded reports
        // EDITION_NOT_DOWNLOADED even while another open is pending.
        if (!downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionId] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val listener =
            object : IssueDownloader.DownloadCallbacks {
                // Records whether onIssueReady ran, so onDownloadProcessFinished does not report a
                // second result. An uncancelled finish without a ready signal becomes
                // EDITION_OPENING_ERROR, and a cancelled finish reports nothing at all.
                var onIssueReadyReceived = false

                override fun onDownloadProcessFinished(
                    uuid: UUID,
                    cancelled: Boolean,
                    error: Throwable?,
                ) {
                    Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }

                    if (!onIssueReadyReceived && !cancelled) {
                        onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                        Log.error("Error opening edition: $error")
                    }
                    // Both callbacks remove the entry, so whichever arrives first frees the slot
                    // for a later open of the same edition.
                    issueDownloaderListeners.remove(uuid)
                }

                override fun onIssueReady(uuid: UUID, intent: Intent?) {
                    Log.debug { "uuid: $uuid" }

                    onIssueReadyReceived = true
                    if (intent == null) {
                        Log.error("Unable to open issue.")
                        onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                    } else {
                        // The downloader's intent is extended with the product tag and the current
                        // selection colour before it is handed to the caller.
                        intent.putExtra("ProductTag", edition.productTag)
                        intent.putExtra(
                            "MaggioSpreadSelectionColor",
                            spreadSelectionFrameColor,
                        )

                        onIntentReady(intent, null)
                    }
                    issueDownloaderListeners.remove(uuid)
                }
            }
        // Registered before the downloader lookup. If the lookup yields null, the entry is removed
        // again so the edition is not left marked as being opened.
        issueDownloaderListeners[editionId] = listener

        val values = downloadValuesFromEdition(edition)

        val issueDownloader = getIssueDownloader()
        if (issueDownloader == null) {
            issueDownloaderListeners.remove(editionId)
            onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
            return
        }
        // The callbacks remove their entry by the uuid they receive, so the entry is cleared only
        // when that uuid equals editionId.
        issueDownloader.download(editionId, values, listener)
    }

    /**
     * Follows the same flow as getOpenEditionIntent, but starts the activity itself and reports
     * only success or an OpenError.
     */
    override fun openEdition(
        edition: Edition,
        context: Context,
        onFinishedOpening: (OpenError?) -> Unit,
    ) {
        val editionId = edition.id

        if (!downloadedEditionsProvider.isEditionDownloaded(edition.id)) {
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionId] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        val listener =
            object : IssueDownloader.DownloadCallbacks {
                var onIssueReadyReceived = false

                override fun onDownloadProcessFinished(
                    uuid: UUID,
                    cancelled: Boolean,
                    error: Throwable?,
                ) {
                    Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }

                    if (!onIssueReadyReceived && !cancelled) {
                        onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                        Log.error("Error opening edition: $error")
                    }
                    issueDownloaderListeners.remove(uuid)
                }

                override fun onIssueReady(uuid: UUID, intent: Intent?) {
                    Log.debug { "uuid: $uuid" }

                    onIssueReadyReceived = true
                    if (intent == null) {
                        Log.error("Unable to open issue.")
                        onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                    } else {
                        intent.putExtra("ProductTag", edition.productTag)
                        intent.putExtra(
                            "MaggioSpreadSelectionColor",
                            spreadSelectionFrameColor,
                        )

                        // Android requires this flag to start an activity from a context that is
                        // not an Activity, such as the application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                        onFinishedOpening(null)
                    }
                    issueDownloaderListeners.remove(uuid)
                }
            }
        issueDownloaderListeners[editionId] = listener

        val values = downloadValuesFromEdition(edition)

        val issueDownloader = getIssueDownloader()
        if (issueDownloader == null) {
            issueDownloaderListeners.remove(editionId)
            onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
            return
        }
        issueDownloader.download(editionId, values, listener)
    }

    /**
     * indexToOpen is one-based. For example, 1 is stored as 0 and 5 as 4. The position is stored
     * even if the open is then refused.
     */
    override fun getOpenEditionIntent(
        edition: Edition,
        indexToOpen: Int,
        onIntentReady: (intent: Intent?, error: OpenError?) -> Unit,
    ) {
        val editionId = edition.id

        // the stored index is zero-based
        progressStore.storeCurrentIndex(
            editionId = editionId,
            index = indexToOpen - 1,
        )

        getOpenEditionIntent(edition, onIntentReady)
    }

    /**
     * Same conversion as the intent overload: indexToOpen 3 is stored as index 2 before the
     * edition is opened.
     */
    override fun openEdition(
        edition: Edition,
        context: Context,
        indexToOpen: Int,
        onFinishedOpening: (OpenError?) -> Unit,
    ) {
        // the stored index is zero-based
        progressStore.storeCurrentIndex(
            editionId = edition.id,
            index = indexToOpen - 1,
        )

        openEdition(edition, context, onFinishedOpening)
    }

    // with suspendCoroutine, this function shows up in the generated Java API as a suspend
    // function, passing a continuation object as an extra argument that is used as the listener
    // callback
    suspend fun downloadEdition(edition: Edition): Unit = suspendCoroutine { continuation ->
        downloadEdition(
            edition,
            object : DownloadProgressListener {
                // The continuation is resumed once, by whichever terminal callback fires; progress
                // and start events leave it suspended.
                override fun editionDidDownload(edition: Edition) {
                    continuation.resume(Unit)
                }

                // This also fires synchronously when the edition is already downloaded, so the
                // suspend call throws instead of returning. A null cause is replaced by a generic
                // exception, because resumeWithException needs a non-null Throwable.
                override fun editionDidFailDownload(edition: Edition, e: Throwable?) {
                    continuation.resumeWithException(e ?: Exception("Unknown error"))
                }

                override fun editionDownloadCanceled(edition: Edition) {
                    // On the JVM this is the exception type that Kotlin coroutines treat as
                    // cancellation, so the caller sees a cancelled call rather than a failure.
                    continuation.resumeWithException(CancellationException())
                }

                override fun editionDownloadProgress(
                    edition: Edition,
                    downloadProgress: Float,
                    isBeingPreparedForPresentation: Boolean,
                    downloadedBytes: Long,
                    expectedTotalBytes: Long,
                ) {
                    // ignore progress
                }

                override fun editionWillStartDownload(edition: Edition) {
                    // ignore
                }
            },
        )
    }

    /**
     * Builds the key-value set passed to both the coordinator and the issue downloader. The id is
     * stored under "guid" in its string form.
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        val values = ContentValues()

        values.put("package_version", edition.packageVersion)
        values.put("metadata_version", edition.metadataVersion)
        values.put("name", edition.title)
        values.put("product_name", edition.productName)
        values.put("guid", edition.id.toString())
        values.put("is_available_free", edition.isFree)
        values.put("product_tag", edition.productTag)
        values.put("organization_tag", edition.organizationTag)

        return values
    }

    /**
     * May return null. Both open paths handle this by clearing their listener entry and reporting
     * EDITION_OPENING_ERROR.
     */
    private fun getIssueDownloader(): IssueDownloader? = issueDownloaderProvider.get()
}
