/*
 * Exposes a BehaviorSubject as a plain Observable, so each subscriber first gets its latest value,
 * while hasValue and value let callers read it synchronously.
 */
package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

class CurrentValueObservable<T>(private val behaviorSubject: BehaviorSubject<T>) : Observable<T>() {

    override fun subscribeActual(observer: Observer<in T>) {
        behaviorSubject.subscribe(observer)
    }

    val hasValue: Boolean
        get() = behaviorSubject.hasValue()

    // null while there is no value yet
    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = behaviorSubject.value as T
}
