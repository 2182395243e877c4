/*
 * Forwards every analytics event reported by the book library to LibraryAnalytics.write, unchanged
 * and in the order it arrives.
 */
package fi.selbenix.maggio.library

import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

public final class `StandaloneApp$configureBooks$bookLibraryController$1` : BooksAnalyticsEventListener {
    public override fun onAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event);
    }
}
