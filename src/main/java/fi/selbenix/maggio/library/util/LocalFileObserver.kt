/*
 * Polls every 100 ms on the scheduled executor until a file exists at the path, then runs the
 * completion once on the callback executor.
 */
package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class LocalFileObserver(
        private val filePath: String,
        private val executor: ScheduledExecutorService,
        private val callbackExecutor: Executor,
        private val completion: () -> Unit) {

    /**
     * The first check runs on the constructing thread.
     */
    init {
        checkFile()
    }

    private fun checkFile() {
        if (File(filePath).exists()) {
            callbackExecutor.execute { completion() }
        } else {
            executor.schedule(::checkFile, 100, TimeUnit.MILLISECONDS)
        }
    }

}
