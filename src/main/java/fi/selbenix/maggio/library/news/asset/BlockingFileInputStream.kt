/*
 * Provides an InputStream whose reads wait until a data source is supplied, either bytes in memory
 * or a file on disk, and then delegate to a buffered stream over that source. A single
 * CountDownLatch releases every waiting reader when bytesAreInMemory or fileIsOnDisk sets the
 * source. If no source arrives within 60 seconds, a read returns -1, so the consumer sees an empty
 * stream.
 */
package fi.selbenix.maggio.library.news.asset

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@Suppress("InputStreamSlowMultibyteRead")
internal class BlockingFileInputStream : InputStream() {
    private val latch = CountDownLatch(1)
    private var bufferedInputStream: BufferedInputStream? = null

    override fun read(
        b: ByteArray,
        off: Int,
        len: Int,
    ): Int {
        // After await returns, a stream that is still null means the 60-second wait timed out.
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }

        bufferedInputStream?.let {
            return it.read(b, off, len)
        }

        return -1
    }

    override fun read(): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }

        bufferedInputStream?.let {
            return it.read()
        }

        return -1
    }

    override fun read(b: ByteArray): Int {
        if (bufferedInputStream == null) {
            latch.await(60, TimeUnit.SECONDS)
        }

        bufferedInputStream?.let {
            return it.read(b)
        }

        return -1
    }

    fun bytesAreInMemory(bytes: ByteArray) {
        val inputStream = ByteArrayInputStream(bytes)
        bufferedInputStream = BufferedInputStream(inputStream)
        // The count check lets a second supply call replace the source without touching the
        // already released latch.
        if (latch.count > 0) {
            latch.countDown()
        }
    }

    override fun close() {
        super.close()
        // The delegate is closed only if a source was ever supplied.
        bufferedInputStream?.close()
    }

    fun fileIsOnDisk(file: File) {
        val inputStream = FileInputStream(file)
        bufferedInputStream = BufferedInputStream(inputStream)
        if (latch.count > 0) {
            latch.countDown()
        }
    }
}
