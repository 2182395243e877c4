package fi.selbenix.maggio.library.news

import android.graphics.Bitmap

import com.squareup.picasso.Picasso

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider

import java.net.URL

/**
 * Warms up the [Picasso] image cache by pre-fetching some images.
 */
object PicassoCacheWarmer {

    /* The picasso instance provided by the library. */
    private val picasso = Provider.picasso.single.map { it.picasso }

    /* An executor to process the list of urls in a background thread. */
    private val executer = ExecutorPool.cpuExecutor

    /* The urls that we already pre-fetched. */
    private val seenURLs = mutableSetOf<URL>()

    /**
     * Prefetch some images
     *
     * This method is non-blocking.
     */
    fun precacheImages(urls: List<URL>) {
        executer.execute {
            /* Skip urls that were already pre-fetched. */
            val filteredUrls = urls.filterNot { seenURLs.contains(it) }
            picasso.subscribeBy {
                for (url in filteredUrls) {
                    /* RGB_565 uses less memory than the default config. */
                    it.load(url.toString()).config(Bitmap.Config.RGB_565).priority(Picasso.Priority.LOW).fetch()
                    /* Now that we added them to the cache, we add them to the seenURLs set. */
                    seenURLs.add(url)
                }
            }
        }
    }
}
