package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins

private val onNextStub: (Any?) -> Unit = {}
private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }
private val onCompleteStub: () -> Unit = {}

/**
 * Subscribes to the observable with named callbacks; a missing [onError] hands the error to [RxJavaPlugins].
 */
fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = onCompleteStub,
    onNext: (T) -> Unit = onNextStub,
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

/**
 * Subscribes to the single with named callbacks; a missing [onError] hands the error to [RxJavaPlugins].
 */
fun <T> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onSuccess: (T) -> Unit = onNextStub,
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })
