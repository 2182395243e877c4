/*
 * On each ScreenTracker navigation callback, sets a fresh random UUID as the ScreenId external
 * attribute on LibraryAnalytics, which tags the events that follow.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.ui.ScreenTracker
import java.util.UUID

internal class ScreenIdCoordinator : ScreenTracker.ScreenTrackerListener {

    override fun onUserNavigatedToNewScreen() {
        val id = UUID.randomUUID().toString()
        LibraryAnalytics.addExternalAttributes(mapOf("ScreenId" to id))
    }

}
