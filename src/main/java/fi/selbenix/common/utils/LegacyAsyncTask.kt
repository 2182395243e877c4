@file:JvmName("LegacyAsyncTask")

package fi.selbenix.common.utils

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * Takes a block to be executed in the background and an optional block to be executed on the main UI thread
 * after the previous block is done. Can be used for responsive flows where the execution of the block can
 * be terminated at any time prematurely.
 *
 * @param backgroundBlock Block to be executed in the background
 * @param mainBlock Block to be executed on the main thread after the first block finishes
 * @param executor Thread pool to be used for the background executor
 *
 * @return Disposable that can be disposed to interrupt the sequence
 */
@JvmOverloads
fun <T> asyncTask(backgroundBlock: () -> T, mainBlock: ((value: T) -> Unit) = {}, executor: Executor? = null): Disposable {
    return Single.just(Unit)
            .observeOn(executor?.let { Schedulers.from(it) } ?: Schedulers.io())
            .map { Optional(backgroundBlock()) }
                .observeOn(Schedulers.from(ExecutorPool.uiExecutor))
                .subscribeBy(onError = { throw it }, onSuccess = { @Suppress("UNCHECKED_CAST") mainBlock.invoke(it.value as T) })
}

fun voidAsyncTask(backgroundBlock: () -> Unit, mainBlock: () -> Unit): Disposable {
    return voidAsyncTask(backgroundBlock, mainBlock, null)
}

fun voidAsyncTask(backgroundBlock: () -> Unit, mainBlock: () -> Unit, executor: Executor?): Disposable {
    return asyncTask<Unit?>(backgroundBlock, { mainBlock.invoke() }, executor)
}

fun voidAsyncTask(backgroundBlock: () -> Unit, executor: Executor? = null): Disposable {
    return voidAsyncTask(backgroundBlock, {}, executor)
}
