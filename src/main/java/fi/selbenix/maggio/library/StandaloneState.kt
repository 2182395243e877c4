/*
 * Tracks the app's lifecycle state as a stream that starts at Uninitialized and replays the latest
 * value to new subscribers. Each method pushes one state without checking the current one, so
 * calls may come in any order and the last one wins.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class StandaloneState {

    private var standaloneApp: StandaloneApp? = null

    private val initErrorsSent = mutableSetOf<String>()

    private val appStateSubject = BehaviorSubject.createDefault<AppState>(AppState.Uninitialized)

    val state: CurrentValueObservable<AppState> = CurrentValueObservable(appStateSubject)

    fun onAppInitializationFailed(errorCode: String) {
        // Reports each distinct code at most once per instance, but RecoverableError is still
        // emitted on every call.
        if (!initErrorsSent.contains(errorCode)) {
            Librarian.reportError("App initialization failed with code $errorCode", null)
            initErrorsSent.add(errorCode)
        }
        appStateSubject.onNext(AppState.RecoverableError(errorCode))
    }

    fun onAppReadyToLaunch() {
        appStateSubject.onNext(AppState.Ok)
    }

    fun reset() {
        standaloneApp = null
        appStateSubject.onNext(AppState.Uninitialized)
    }

    fun setSdCardMissing() {
        appStateSubject.onNext(AppState.SdCardMissing)
    }

    fun setWaitingForAppconfig() {
        appStateSubject.onNext(AppState.Waiting)
    }

    fun update(app: StandaloneApp) {
        standaloneApp = app

        appStateSubject.onNext(AppState.Waiting)
    }
}
