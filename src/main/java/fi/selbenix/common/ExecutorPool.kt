/*
 * Holds the app-wide executors: the single-thread ones run tasks one at a time in submission
 * order, the cached pool grows with demand, and the network pool caps at 10 threads.
 */
package fi.selbenix.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors

public object ExecutorPool {
    public val uiExecutor: Executor = UiThreadExecutor
    public val cpuExecutor: Executor = Executors.newSingleThreadExecutor()
    public val cpuPoolExecutor: Executor = Executors.newCachedThreadPool()
    public val fsExecutor: Executor = Executors.newSingleThreadExecutor()
    public val networkCpuPool: Executor = Executors.newFixedThreadPool(10)
}
