package fi.selbenix.maggio.library.ui

import fi.selbenix.common.Log

import java.lang.ref.WeakReference

/**
 * Tells weakly referenced listeners when the current screen has changed.
 */
class ScreenTracker {
    private val listeners: MutableList<WeakReference<ScreenTrackerListener?>> = mutableListOf()

    private fun notifyListeners() {
        for (listener in listeners) {
            val strongRef = listener.get()
            strongRef?.onUserNavigatedToNewScreen()
        }
    }

    fun addListener(listener: ScreenTrackerListener) {
        for (ref in listeners) {
            if (ref.get() === listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    /**
     * Logs the reason for the screen change and notifies all listeners that are still alive.
     */
    fun currentScreenChanged(reason: String) {
        Log.debug("Current screen changed: $reason")
        notifyListeners()
    }

    /**
     * ScreenTrackerListener tells when user has navigated to a new screen.
     */
    interface ScreenTrackerListener {
        fun onUserNavigatedToNewScreen()
    }
}
