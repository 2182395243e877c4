/*
 * Holds a value that changes only through send: the reducer maps the current value and an action
 * to a new value plus effects, subscribers get an old/new pair, then each effect runs and may send
 * further actions.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReducerStore<Value, Action>(
    private val initialValue: Value,
    private val reducer: Reducer<Value, Action>,
    private val requiredLooper: Looper? = null,

    private var value: Value = initialValue,
    private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {

    private fun updateValue(newValue: Value) {
        // Published before assignment, so getCurrentValue inside a subscriber still returns the
        // old value.
        valuePublisher.onNext(StoreValueChange(value, newValue))
        this.value = newValue
    }

    fun send(action: Action) {
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }

        val (value, effects) = reducer.run(value, action)
        updateValue(value)
        effects.forEach { effect -> effect.run(::send) }
    }

    fun getCurrentValue(): Value {
        return value
    }

    fun getValueObservable(): Observable<StoreValueChange<Value>> = valuePublisher
}
