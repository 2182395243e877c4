/*
 * Bridges RxJava Single and Kotlin coroutines in both directions and adds callback helpers.
 * always, error and success each start their own subscription and return the same Single, so a
 * cold Single runs once per helper called. coroutineSingle runs a suspend block for each
 * subscriber, while valueOrThrow, valueOrNull and valueResult suspend until one emission arrives.
 */
package fi.selbenix.common.rx

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.functions.BiConsumer
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

@SuppressLint("CheckResult")
fun <T> Single<T>.always(body: (T?, Throwable?) -> Unit): Single<T> {
    // Exactly one of the two arguments is non-null: the value on success, the error on failure.
    subscribe(BiConsumer { value, error -> body(value, error) })
    return this
}

fun <T> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> {
    // defer gives every subscriber its own job variable and coroutine.
    return Single.defer<T> {
        var job: Job? = null
        Single.create<T> { emitter ->
            job = scope.launch {
                try { emitter.onSuccessIfNotDisposed(block()) }
                catch (t: Throwable) { emitter.onErrorIfNotDisposed(t) }
            }
        }.doOnDispose {
            // Disposing cancels the running block; doFinally then drops the reference.
            job?.cancel()
        }.doFinally {
            job = null
        }
    }
}

@SuppressLint("CheckResult")
fun <T> Single<T>.error(body: (Throwable) -> Unit): Single<T> {
    subscribe(BiConsumer { _, error -> if (error != null) body(error) })
    return this
}

fun <T> SingleSubject<T>.isCompleted(): Boolean {
    // True once the subject has either a value or an error.
    return hasValue() || hasThrowable()
}

fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) { onError(error) }
}

fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    // A null value throws here, and inside coroutineSingle that is caught and sent to
    // onErrorIfNotDisposed.
    if (!isDisposed) { onSuccess(value!!) }
}

@SuppressLint("CheckResult")
fun <T> Single<T>.success(body: (T) -> Unit): Single<T> {
    subscribe(BiConsumer { value, _ -> if (value != null) body(value) })
    return this
}

suspend fun <T: Any> Single<T>.valueOrNull(): T? {
    return try {
        valueOrThrow()
    } catch (t: Throwable) {
        // Any failure, cancellation included, is logged and returned as null.
        Log.warn(t)
        return null
    }
}

suspend fun <T: Any> Single<T>.valueOrThrow(): T {
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(
            { value -> continuation.resume(value) },
            { error -> continuation.resumeWithException(error) }
        )
        // Cancelling the coroutine disposes the subscription.
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}

/**
 * Errors come back as Result.failure instead of being thrown.
 */
suspend fun <T: Any> Single<T>.valueResult(): Result<T> {
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(
            { value -> continuation.resume(Result.success(value)) },
            { error -> continuation.resume(Result.failure(error)) }
        )
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}
