package fi.selbenix.common.rx

import fi.selbenix.common.ExecutorPool
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

/**
 * Scheduler that runs its work on the UI (main) thread.
 */
object UiScheduler {
    val scheduler: Scheduler = Schedulers.from(ExecutorPool.uiExecutor)
}
