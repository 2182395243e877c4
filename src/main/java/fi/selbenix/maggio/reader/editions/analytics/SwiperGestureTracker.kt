/*
 * Holds the latest page-navigation gesture in a mutable field, starting as None.
 */
package fi.selbenix.maggio.reader.editions.analytics

data class SwiperGestureTracker(
    var latestPageNavigationGesture: EditionsReaderGesture = EditionsReaderGesture.None,
)
