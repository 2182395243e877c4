/*
 * Works like the Optional holder, but for non-null values, so get returns null only while nothing
 * is set. The first value passed to set is kept in a SingleSubject; get, getOrSet and isSet read
 * it without blocking, while the suspend methods wait until it arrives.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.rx.valueOrThrow
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleWrapper<T : Any> {
    private val singleSubject = SingleSubject.create<T>()
    val single: Single<T> = singleSubject

    fun get(block: (T) -> Unit) {
        singleSubject.subscribe { it!!.run(block) }.ignoreDisposable()
    }

    fun get(): T? {
        val subject = singleSubject
        return if (subject.hasValue())
            subject.blockingGet()
        else
            null
    }

    /**
     * Calls setterBlock only when nothing is set yet, then stores its result and returns it.
     */
    fun getOrSet(setterBlock: () -> T): T {
        return get() ?: setterBlock().also { set(it) }
    }

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    suspend fun value(): T {
        return single.valueOrThrow()
    }

    suspend fun valueOrNull(): T? {
        return single.valueOrNull()
    }
}
