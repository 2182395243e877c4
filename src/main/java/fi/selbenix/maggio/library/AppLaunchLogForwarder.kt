/*
 * Relays completed launch step numbers through a BehaviorSubject, so a subscriber that arrives
 * later first gets the latest step.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Forwards the completed [LaunchCompletedSteps] to the launch screen's progress.
 */
class AppLaunchLogForwarder {
    private val stepsSubject = BehaviorSubject.create<Int>()

    val steps: Observable<Int>
        get() = stepsSubject

    fun onStepCompleted(step: Int) {
        Log.debug { "Launch step completed: $step" }
        stepsSubject.onNext(step)
    }
}
