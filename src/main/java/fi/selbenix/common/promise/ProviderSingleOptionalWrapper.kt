/*
 * Holds a value, possibly null, that is set once and read later by callback, by a non-blocking get
 * or by suspending. The value is wrapped in Optional inside one SingleSubject, so a stored null
 * still counts as set, and set calls after the first do not change what readers see.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrThrow
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T> {
    private var singleSubject = SingleSubject.create<Optional<T>>()
    val single: Single<Optional<T>> = singleSubject

    /**
     * Runs block once the value is set, or at once if it is already set; the subscription is not
     * kept, so it cannot be cancelled.
     */
    fun get(block: (T?) -> Unit) {
        singleSubject.subscribe { block(it.value) }.ignoreDisposable()
    }

    fun get(): T? {
        val subject = singleSubject
        return if (subject.hasValue())
            subject.blockingGet().value
        else
            null
    }

    fun getOrSet(setterBlock: () -> T?): T? {
        return get() ?: setterBlock().also { set(it) }
    }

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T?) {
        singleSubject.onSuccess(Optional(value))
    }

    suspend fun value(): T? {
        return single.valueOrThrow().value
    }
}
