/*
 * Builds two Picasso instances with separate downloaders and memory caches. The main downloader is
 * created from the context, and the photo gallery's downloader is created from the given Cronet
 * engine. Both are created on the fs coroutine context and share one network state provider.
 */
package fi.selbenix.maggio.library.util

import android.content.Context

import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.PicassoCronetDownloader
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.NetworkStateProvider

import org.chromium.net.CronetEngine

/**
 * Instances come only from configure.
 */
class PicassoProvider private constructor(
    val picasso: Picasso,
    val photoGalleryPicasso: Picasso,
    val cache: LruCache,
) {
    companion object {
        suspend fun configure(
            context: Context,
            engine: CronetEngine
        ) : PicassoProvider {

            val networkStateProvider = NetworkStateProvider(context)
            val (downloader, photoGalleryDownloader) = withOuterScopeContext(CoroutineContexts.fs) {
                val downloader = PicassoCronetDownloader.create(context, networkStateProvider)
                val photoGalleryDownloader = PicassoCronetDownloader.create(networkStateProvider, engine)
                downloader to photoGalleryDownloader
                }

            // Main memory cache of 10 * 1024 * 1024 = 10,485,760 bytes, kept as a field so callers
            // can reach it.
            val cache = LruCache(10 * 1024 * 1024)
            val picasso = Picasso.Builder(context).downloader(downloader).memoryCache(cache).build()
            // The gallery gets its own 15 MiB cache, which the provider does not expose.
            val photoGalleryPicasso = Picasso.Builder(context).downloader(photoGalleryDownloader)
                .memoryCache(LruCache(15 * 1024 * 1024))
                .build()

            return PicassoProvider(picasso, photoGalleryPicasso, cache)
        }
    }
}
