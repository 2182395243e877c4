/*
 * Keeps an object referenced for as long as a subscription lives: WrappingObserver forwards every
 * event unchanged and, on subscribe, hands its observer a composite disposable in place of the
 * upstream one.
 */
package fi.selbenix.common.rx

import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A disposable that implements the keep alive pattern
 */
data class KeepAliveDisposable(private var keepAlive: Any?) : Disposable {
    override fun dispose() {
        keepAlive = null
    }

    override fun isDisposed(): Boolean = keepAlive == null

    data class WrappingObserver<T>(val wrapped: Observer<T>, val keepAlive: Any) :
            Observer<T> {
        override fun onComplete() = wrapped.onComplete()

        override fun onError(error: Throwable) = wrapped.onError(error)

        override fun onNext(value: T & Any) = wrapped.onNext(value)

        override fun onSubscribe(disposable: Disposable) =
            wrapped.onSubscribe(CompositeDisposable().apply {
                add(disposable)
                // Disposing the composite cancels upstream and clears this reference, releasing
                // the object.
                add(KeepAliveDisposable(keepAlive))
            })
    }
}
