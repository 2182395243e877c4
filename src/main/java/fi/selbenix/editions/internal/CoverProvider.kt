/*
 * Supplies edition covers either as bitmaps scaled to a bounding box or as raw bytes, reading from
 * EditionsCoverCache first and downloading through the URL download queue when needed. Cache reads
 * and writes run on the scheduler built from the file-system executor, and the cache-only paths
 * then switch to the CPU scheduler. In offline mode only the cache is consulted. Online, any
 * failure in the cache-or-download chain falls back to the cache-only path.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.Executor
import kotlin.math.min
import kotlin.math.round

internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue
) {

    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    /**
     * Only one dimension has to reach the requested size: a cached 800x600 cover against a 400x900
     * box counts as big enough.
     */
    private fun coverSizeIsBigEnough(size: IntSize, other: IntSize): Boolean {
        return size.width >= other.width || size.height >= other.height
    }

    private fun getCoverBytesFromCache(edition: Edition): Single<ByteArray> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map {
                // A missing cover becomes an error, so subscribers (and the online fallback) see a
                // failed Single instead of a null.
                cache.coverBytesForEdition(edition) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
    }

    private fun getCoverFromCache(edition: Edition, size: IntSize): Single<Bitmap> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map {
                cache.coverForEdition(edition) ?: throw Exception("no cached bitmap")
            }
            .observeOn(cpuScheduler)
            .map {
                scaleCover(it, size)
            }
    }


    // Fits the bitmap into the given size, keeping its aspect ratio.
    private fun scaleCover(bitmap: Bitmap, size: IntSize): Bitmap {
        // The width is the smaller of the height-fitted width and the box width, and the height is
        // then derived from it. For a 1000x500 bitmap and a 300x300 box, 1000*300/500=600 is
        // capped to 300, and the height becomes 500*300/1000=150.
        val fitWidth = round(min(bitmap.width.toFloat() * size.height / bitmap.height, size.width.toFloat()))
                .toInt()
        val fitHeight = round(bitmap.height.toFloat() * fitWidth / bitmap.width).toInt()

        // When the fitted size equals the current one, the same bitmap is returned and no scaled
        // copy is made.
        if (fitWidth != bitmap.width || fitHeight != bitmap.height) {
            return Bitmap.createScaledBitmap(bitmap, fitWidth, fitHeight, true)
        }
        return bitmap
    }

    fun getCover(
        edition: Edition,
        url: URL,
        boundingBoxSize: IntSize,
        offlineAccessOnly: Boolean
    ): Single<Bitmap> {
        return if (offlineAccessOnly) {
            getCoverFromCache(edition, boundingBoxSize)
        } else {
            Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val size: IntSize? = cache.coverSizeForEdition(edition)
                    // A cover that is cached but too small for the box is not used here; it is
                    // re-downloaded instead.
                    if (size != null && coverSizeIsBigEnough(size, boundingBoxSize)) {
                        val bitmap = cache.coverForEdition(edition) ?: throw Exception("no cover in cache")
                        Single.just(scaleCover(bitmap, boundingBoxSize))
                    } else {
                        urlSingleFactory
                            .makeMemorySingle(UrlDownloadRequest(url))
                            .observeOn(fsScheduler)
                            .map {
                                val bitmap = BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size)
                                // The download is cached only if it is wider than the cached
                                // cover, treating "no cached size" as width 0, so a smaller
                                // download never replaces a larger cached one.
                                if ((size?.width ?: 0) < bitmap.width) {
                                    cache.saveCoverForEdition(edition, it.bytes)
                                }
                                scaleCover(bitmap, boundingBoxSize)
                            }
                    }
                }
                .onErrorResumeNext(getCoverFromCache(edition, boundingBoxSize))
        }
    }

    fun getCoverBytes(
        edition: Edition,
        url: URL,
        offlineAccessOnly: Boolean
    ): Single<ByteArray> {
        return if (offlineAccessOnly) {
            getCoverBytesFromCache(edition)
        } else {
            Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    // Any cached size counts here; unlike getCover, there is no comparison against
                    // a requested size.
                    if (cache.coverSizeForEdition(edition) != null) {
                        Single.just(cache.coverBytesForEdition(edition)
                            ?: throw Exception("no cover in cache")
                        )
                    } else {
                        urlSingleFactory
                            .makeMemorySingle(UrlDownloadRequest(url))
                            .observeOn(fsScheduler)
                            .map { response ->
                                BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.size)?.let {
                                    cache.saveCoverForEdition(edition, response.bytes)
                                }
                                response.bytes
                            }
                    }
                }
                .onErrorResumeNext(getCoverBytesFromCache(edition))
        }
    }
}
