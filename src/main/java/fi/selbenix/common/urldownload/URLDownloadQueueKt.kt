/*
 * Supplies the factory URLDownloadQueue uses when none is passed, building each URLDownload
 * directly from its URL and, for file downloads, its destination.
 */
@file:JvmName("URLDownloadQueueKt")

package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.io.File
import java.net.URL

internal fun defaultUrlDownloadFactory(): UrlDownloadFactory {
    return object : UrlDownloadFactory {
        override fun downloadToFile(url: URL, destinationFile: File): URLDownload {
            return URLDownload(url, destinationFile)
        }

        override fun downloadToMemory(url: URL): URLDownload {
            return URLDownload(url)
        }
    }
}
