/*
 * Holds the latest value together with the activity that supplied it, and clears it when that
 * activity is destroyed. update publishes into a BehaviorSubject and attaches a fresh lifecycle
 * observer, which tracks stop and start and calls reset on destroy.
 */
package fi.selbenix.common.promise

import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject

class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private var subject = BehaviorSubject.create<Optional<T>>()
    private var activity: Activity? = null
    private var isActivityStopped = false
    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * The owner checks make an observer still attached to an earlier activity ignore that
     * activity's events.
     */
    private fun observer() = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            if (owner == activity) isActivityStopped = false
        }

        override fun onStop(owner: LifecycleOwner) {
            if (owner == activity) isActivityStopped = true
        }

        override fun onDestroy(owner: LifecycleOwner) {
            owner.lifecycle.removeObserver(this)
            if (owner == activity) reset()
        }
    }

    val observable: CurrentValueObservable<Optional<T>>
        get() = CurrentValueObservable(subject)
    val single: Single<T> get() = observable.take(1).singleOrError().map { it.value!! }
    /**
     * Null when nothing was published, after reset, or while the owning activity is stopped.
     */
    val value: T? get() = observable.value?.value?.takeIf { !isActivityStopped }

    /**
     * While the activity is stopped, value is null, yet single still emits the stored item at
     * once, so block receives it anyway.
     */
    fun last(block: (T?) -> Unit) {
        value?.let { block(it) } ?: single.subscribeBy(
            { block(null) },
            { block(it) }
        )
    }

    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(Optional(value))
        // The old observer is removed before a new one is added, so repeated updates from the same
        // activity leave one observer.
        lifecycleObserver?.let { activity.lifecycle.removeObserver(it) }
        val observer = observer()
        activity.lifecycle.addObserver(observer)
        lifecycleObserver = observer
    }

    private fun reset() {
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
    }
}
