/*
 * Holds strong references to its listeners and calls each one, in the order they were added,
 * whenever frontTabChangedToTab reports a new tab id.
 */
package fi.selbenix.maggio.library.ui

/**
 * Notifies registered listeners when the selected front tab changes.
 */
class FrontTabTracker {
    private val listeners: MutableList<Listener> = ArrayList()

    fun addListener(listener: Listener) {
        // There is no duplicate check, so a listener added twice is notified twice.
        listeners.add(listener)
    }

    fun frontTabChangedToTab(tabId: String) {
        for (listener in listeners) {
            listener.onFrontTabChanged(tabId)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    interface Listener {
        fun onFrontTabChanged(tabId: String)
    }
}
