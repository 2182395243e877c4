package fi.selbenix.common.rx

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Observer
import fi.selbenix.rxjava.subjects.BehaviorSubject

class CurrentValueObservable<T>(private val behaviorSubject: BehaviorSubject<T>) : Observable<T>() {

    override fun subscribeActual(observer: Observer<in T>) {
        behaviorSubject.subscribe(observer)
    }

    val hasValue: Boolean
        get() = behaviorSubject.hasValue()

    val value: T
        get() = behaviorSubject.value
}
