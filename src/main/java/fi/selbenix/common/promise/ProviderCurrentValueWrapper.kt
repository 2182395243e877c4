/*
 * Keeps the latest value in a BehaviorSubject: last runs its block at once when a value exists,
 * otherwise on the first update.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()
    val observable = CurrentValueObservable(subject)
    val single: Single<T> get() = observable.take(1).singleOrError()
    val value get() = observable.value
    fun last(block: (T) -> Unit) {
        value?.let { block(it) } ?: single.subscribeBy(onSuccess = { block(it) })
    }

    fun update(value: T) {
        subject.onNext(value)
    }

    /**
     * Suspends until the first update if none has happened yet.
     */
    suspend fun value(): T = suspendCoroutine {
        last { result -> it.resume(result) }
    }
}
