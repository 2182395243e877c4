/*
 * Serves an edition's cover image either as a decoded Bitmap or as raw bytes, for a requested
 * size. Each request first gets a scaled cover URL, and sizes that are not positive are rejected.
 * It then goes to a CoverProvider that shares an on-disk cache, the file-system and CPU executors,
 * and the download queue. The request is wrapped in a Cancelable that subscribes to the Rx result
 * and delivers it on the UI scheduler, mapping failure or cancellation to a CoverError.
 * cacheKeyForEdition derives a key from the edition id plus a hash of the cover URL.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.CoverError
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.disposables.Disposable
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal class EditionCoverProviderImpl(
    private val downloadQueue: IUrlDownloadQueue,
    context: Context,
    private val isInternetConnectionAvailableProvider: () -> Boolean,
    keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    /**
     * This one cache instance is used both by coverProvider and by purgeCache, so purging affects
     * every later cover request.
     */
    private val cache = EditionsCoverCache(
        DataStorage.editionsCoverCacheDir(context, StorageOption.INTERNAL),
        ExecutorPool.fsExecutor, keepInCachePolicy
    )
    internal val coverProvider = CoverProvider(cache, ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, downloadQueue)

    private fun coverUrlForEdition(edition: Edition, size: IntSize): URL {
        // The URL is derived from edition.coverUrl, the requested size, a fixed factor of 1 and
        // FIT mode, so each distinct size yields its own URL.
        return URL(ScaledImageUrlProvider.scaledImageUrl(edition.coverUrl, size, 1, ScaledImageUrlProvider.ScaledImageMode.FIT))
    }

    override fun coverBitmapForEdition(
        edition: Edition,
        boundingBoxSize: IntSize,
        completion: (Bitmap?, CoverError?) -> Unit
    ): Cancelable {
        val url = coverUrlForEdition(edition, boundingBoxSize)

        // For example, a size of 0x100 fails this check, so completion is called synchronously
        // with INVALID_BOUNDING_BOX and an ErrorCancelable is returned.
        return if (boundingBoxSize.width > 0 && boundingBoxSize.height > 0) {
            CoverBitmapCancelable(this, completion).apply {
                // Connectivity is sampled once, when the request starts; if no connection is
                // reported, the provider is asked for offline access only.
                getCover(edition, url, boundingBoxSize, offlineAccessOnly = !isInternetConnectionAvailableProvider())
            }
        } else {
            // On this path, completion runs on the caller's thread before the method returns,
            // whereas results from the provider arrive via UiScheduler.
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            ErrorCancelable()
        }
    }

    override fun coverBytesForEdition(
        edition: Edition,
        targetSize: IntSize,
        completion: (ByteArray?, CoverError?) -> Unit
    ): Cancelable {
        return if (targetSize.width > 0 && targetSize.height > 0) {
            val url = coverUrlForEdition(edition, targetSize)
            CoverBytesCancelable(this, completion).apply {
                getCover(edition, url, offlineAccessOnly = !isInternetConnectionAvailableProvider())
            }
        } else {
            completion(null, CoverError.INVALID_BOUNDING_BOX)
            ErrorCancelable()
        }
    }

    private class CoverBitmapCancelable(
        private val impl: EditionCoverProviderImpl,
        private val completion: (Bitmap?, CoverError?) -> Unit
    ) : Cancelable {
        private var disposable: Disposable? = null
        /**
         * The callbacks check this flag, so a result that still arrives after cancel() is reported
         * as CANCELED rather than delivered.
         */
        private var didCancel = false

        override fun cancel() {
            disposable?.dispose()
            disposable = null
            didCancel = true
        }

        fun getCover(edition: Edition, url: URL, boundingBoxSize: IntSize, offlineAccessOnly: Boolean) {
            disposable = impl.coverProvider.getCover(edition, url, boundingBoxSize, offlineAccessOnly)
                .observeOn(UiScheduler.scheduler)
                .subscribeBy(
                    onError = { if (!didCancel) completion(null, CoverError.NO_CACHED_COVER) else completion(null, CoverError.CANCELED) },
                    onSuccess = { if (!didCancel) completion(it, null) else completion(null, CoverError.CANCELED) },
                )
        }

        override fun isCanceled() = didCancel
    }

    private class CoverBytesCancelable(
        private val impl: EditionCoverProviderImpl,
        private val completion: (ByteArray?, CoverError?) -> Unit
    ) : Cancelable {
        private var disposable: Disposable? = null
        private var didCancel = false

        override fun cancel() {
            disposable?.dispose()
            disposable = null
            didCancel = true
        }

        fun getCover(edition: Edition, url: URL, offlineAccessOnly: Boolean) {
            disposable = impl.coverProvider.getCoverBytes(edition, url, offlineAccessOnly)
                .observeOn(UiScheduler.scheduler)
                .subscribeBy(
                    onError = { if (!didCancel) completion(null, CoverError.NO_CACHED_COVER) else completion(null, CoverError.CANCELED) },
                    onSuccess = { if (!didCancel) completion(it, null) else completion(null, CoverError.CANCELED) },
                )
        }

        override fun isCanceled() = didCancel
    }

    fun purgeCache() {
        cache.purge()
    }
}

/**
 * Builds a cache key from the edition id and a hash of its cover URL. Uses SHA-256 when available,
 * otherwise falls back to a simple two-byte checksum of the URL.
 */
internal fun cacheKeyForEdition(edition: Edition): String {
    // With SHA-256 the hash is 64 hex characters. The fallback keeps two running sums modulo 255;
    // for the bytes "ab" (97, 98) these become a=195 and b=37, giving "c325".
    val hash = try {
        val bytes = MessageDigest.getInstance("SHA-256").digest(edition.coverUrl.toByteArray())
        bytes.joinToString("") { "%02x".format(it) }
    } catch (nsa: NoSuchAlgorithmException) {
        var a: UInt = 0u
        var b: UInt = 0u
        for (c in edition.coverUrl.toByteArray()) {
            a = (a + (c.toInt() and 0xFF).toUInt()) % 255u
            b = (b + a) % 255u
        }
        "%02x%02x".format(a.toByte(), b.toByte())
    }
    // The key has the form "<id>@<hash>", so two editions that share a cover URL still get
    // different keys.
    return "${edition.id}@$hash"
}
