package fi.selbenix.maggio.library.ui

import java.util.LinkedHashSet

class RemoteDataUpdateCoordinator {
    private val listeners: MutableSet<RemoteDataUpdateCoordinatorListener> = LinkedHashSet()

    var isUpdating = false
        private set

    private fun notifyListenersOnFinishedUpdatingData() {
        for (listener in listeners) {
            listener.onFinishedUpdatingData()
        }
    }

    private fun notifyListenersOnStartedUpdatingData() {
        for (listener in listeners) {
            listener.onStartedUpdatingData()
        }
    }

    fun addListener(listener: RemoteDataUpdateCoordinatorListener) {
        listeners.add(listener)
    }

    /**
     * Finish updating. Changes in the updating state are reported to listeners.
     */
    fun onFinishedUpdatingData() {
        isUpdating = false
        notifyListenersOnFinishedUpdatingData()
    }

    /**
     * Start updating. Changes in the updating state are reported to listeners.
     */
    fun onStartedUpdatingData() {
        isUpdating = true
        notifyListenersOnStartedUpdatingData()
    }

    fun removeListener(listener: RemoteDataUpdateCoordinatorListener) {
        listeners.remove(listener)
    }

    /**
     * RemoteDataUpdateCoordinatorListener notifies about [RemoteDataUpdateCoordinator] going
     * in or out from the updating state.
     */
    interface RemoteDataUpdateCoordinatorListener {
        fun onFinishedUpdatingData()
        fun onStartedUpdatingData()
    }
}
