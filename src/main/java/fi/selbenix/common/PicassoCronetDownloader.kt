/*
 * Lets Picasso fetch images through a Cronet engine, opening an HttpURLConnection for each request
 * and wrapping the result in an OkHttp Response. A request's cache-control and the current network
 * state decide whether the connection may use the cache. The companion builds the engine off the
 * main thread with a disk cache sized from its directory, and it can also delete an old cache
 * directory.
 */
package fi.selbenix.common

import android.content.Context
import com.squareup.picasso.Downloader
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.PicassoCronetDownloaderKt.cacheDir
import fi.selbenix.common.PicassoCronetDownloaderKt.calculateDiskCacheSize
import fi.selbenix.common.PicassoCronetDownloaderKt.legacyCacheDir
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.buffer
import okio.source
import org.chromium.net.CronetEngine
import java.io.IOException
import java.net.HttpURLConnection

public class PicassoCronetDownloader(
        private val cronetEngine: CronetEngine,
        private val networkStateProvider: NetworkStateProvider)
    : Downloader {

    override fun load(request: Request): Response {
        val connection: HttpURLConnection = cronetEngine.openConnection(request.url.toUrl()) as HttpURLConnection
        val cacheControl = request.cacheControl
        // Set before connect(), because HttpURLConnection rejects changes to useCaches after the
        // connection is opened.
        connection.useCaches = useCaches(cacheControl)
        connection.connect()

        val responseCode = connection.responseCode
        // Any status from 300 up, redirects included, is turned into an IOException, and the
        // connection is closed before its message is read.
        if (responseCode >= 300) {
            connection.disconnect()
            val responseMessage: String? = connection.responseMessage
            throw IOException("HTTP $responseCode: $responseMessage")
        }

        // If the header is missing or not a number, this is null and the body length falls back to
        // 0.
        val contentLength: Long? = tryCatch {
            connection.getHeaderField("content-length")?.toLong()
        }

        val responseBody = ResponseBody.create(
            tryCatch {
                connection.getHeaderField("content-type")
            }?.toMediaTypeOrNull(),
            contentLength ?: 0L,
            connection.inputStream.source().buffer())

        return Response.Builder()
            .body(responseBody)
            .request(request)
            .protocol(Protocol.HTTP_2)
            .code(responseCode)
            .message("")
            .build()
    }

    override fun shutdown() {
        // Errors raised while shutting down are logged and swallowed.
        tryCatch(block = cronetEngine::shutdown)
    }

    private fun useCaches(cacheControl: CacheControl): Boolean {
        // Offline, the cache is always allowed; online, it is refused only when noCache is set and
        // onlyIfCached is not.
        return !networkStateProvider.isInternetConnectionAvailable() || !cacheControl.noCache || cacheControl.onlyIfCached
    }

    companion object {
        fun create(context: Context, networkStateProvider: NetworkStateProvider,
                   cacheDirName: String = "picasso-cache-2"): PicassoCronetDownloader {
            // Creating the engine and sizing its cache directory must happen off the main thread.
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            val cacheConfig = CronetFactory.CacheConfig(cacheDir, calculateDiskCacheSize(cacheDir))
            val cronetEngine = CronetFactory.create(context, false, cacheConfig = cacheConfig)
            return PicassoCronetDownloader.create(networkStateProvider, cronetEngine)
        }

        fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine): PicassoCronetDownloader {
            return PicassoCronetDownloader(cronetEngine, networkStateProvider)
        }

        fun deleteLegacyPicassoCache(context: Context) {
            // The old Picasso cache lived in this directory
            val legacyPicassoCacheFile = legacyCacheDir(context)
            if (legacyPicassoCacheFile.exists()) {
                Helpers.deleteDirectory(legacyPicassoCacheFile)
            }
        }
    }
}
