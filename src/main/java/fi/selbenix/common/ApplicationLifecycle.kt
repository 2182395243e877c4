/*
 * Tracks whether the app process is in the foreground using the process-wide lifecycle and reports
 * changes through Callbacks. The starting value is read once at construction. After that, ON_STOP
 * and ON_RESUME flip appInBackground, and a callback fires only when the value actually changes.
 */
package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner

public class ApplicationLifecycle @JvmOverloads constructor(private val callbacks: Callbacks, startListening: Boolean = true) :
    LifecycleEventObserver {

    public var appInBackground: Boolean = false
        private set

    private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()

    init {
        // Adding the observer replays catch-up events up to ON_RESUME while appInBackground is
        // still false, so no callback fires before the initial state below is set.
        if (startListening) {
            startListeningForApplicationLifecycleCallbacks()
        }
        // STARTED counts as background here; only RESUMED means foreground, matching the ON_RESUME
        // handling below.
        appInBackground =
            when ((processLifecycleOwner.lifecycle as LifecycleRegistry).currentState) {
                Lifecycle.State.DESTROYED,
                Lifecycle.State.CREATED,
                Lifecycle.State.INITIALIZED,
                Lifecycle.State.STARTED,
                -> true
                Lifecycle.State.RESUMED -> false
            }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                // This guard drops repeated ON_STOP events, so onAppToBackground fires once per
                // transition.
                if (!appInBackground) {
                    appInBackground = true
                    callbacks.onAppToBackground()
                }
            }

            Lifecycle.Event.ON_RESUME -> {
                if (appInBackground) {
                    appInBackground = false
                    callbacks.onAppToForeground()
                }
            }

            else -> {
            }
        }
    }

    public fun startListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.addObserver(this)
    }

    public fun stopListeningForApplicationLifecycleCallbacks() {
        processLifecycleOwner.lifecycle.removeObserver(this)
    }

    public interface Callbacks {
        public fun onAppToBackground()
        public fun onAppToForeground()
    }
}
