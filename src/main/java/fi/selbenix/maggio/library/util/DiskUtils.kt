/*
 * Reports space in whole megabytes, for the data partition by default or for external storage when
 * asked. Each call takes a fresh StatFs snapshot.
 */
package fi.selbenix.maggio.library.util

import android.os.Environment
import android.os.StatFs

object DiskUtils {
    private const val MEGABYTE = 1024L * 1024L

    private fun getStats(external: Boolean): StatFs {
        val path: String
        if (external) {
            path = Environment.getExternalStorageDirectory().absolutePath
        } else {
            path = Environment.getDataDirectory().absolutePath
        }

        return StatFs(path)
    }

    fun freeSpace(external: Boolean = false): Int {
        val stat = getStats(external)
        // Widening to Long before multiplying keeps the byte count from overflowing Int. For
        // example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which gives 3906 MB.
        return ((stat.availableBlocks.toLong() * stat.blockSize) / MEGABYTE).toInt()
    }

    fun totalSpace(external: Boolean = false): Int {
        val stat = getStats(external)
        return ((stat.blockCount.toLong() * stat.blockSize) / MEGABYTE).toInt()
    }

    fun usedSpace(external: Boolean = false): Int {
        val stat = getStats(external)
        return ((stat.blockCount.toLong() * stat.blockSize - stat.availableBlocks.toLong() * stat.blockSize) / MEGABYTE).toInt()
    }
}
