package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

class ImpressionBeaconPoster(private val callBeacon: (URL) -> Unit) {

    /**
     * Posts a list of URLs as impression beacons
     */
    fun postToBeacons(urls: List<URL>) =
        urls.forEach(callBeacon)

    companion object {

        /**
         * Provides a basic way to log an impression by downloading the provided URL.
         */
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster =

            ImpressionBeaconPoster {
                val download = URLDownload(it, null).apply {
                    setListener(object : URLDownload.Listener() {})
                }
                queue.queueDownload(download)
            }
    }
}
