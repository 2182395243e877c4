/*
 * A process-wide registry from tab id to FrontTabTracker; a null key never matches, so get returns
 * null.
 */
package fi.selbenix.maggio.library.ui

object FrontTabTrackers {
    private val trackers: MutableMap<String, FrontTabTracker> = LinkedHashMap()

    fun get(key: String?): FrontTabTracker? = trackers[key]

    fun set(tabId: String, tracker: FrontTabTracker) {
        trackers[tabId] = tracker
    }
}
