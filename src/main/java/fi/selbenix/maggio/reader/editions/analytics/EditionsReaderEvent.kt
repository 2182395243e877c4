/*
 * Defines a closed set of reader events, each a value type holding only the orientation, gesture
 * or page indices that case needs. Because the class is sealed, a `when` over it can cover every
 * event without an else branch. Data classes compare by field values.
 */
package fi.selbenix.maggio.reader.editions.analytics

import fi.selbenix.maggio.reader.editions.EditionsLink

sealed class EditionsReaderEvent {
    data class DidOpenTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidCloseTOCList(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    data class DidOpenLink(val link: EditionsLink) : EditionsReaderEvent()

    data class DidNavigateToGridView(
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    /**
     * contentPageIndex may be null here, unlike in DidNavigateToSpread and
     * DidStartFillingCrossword, where it is always set.
     */
    data class DidNavigateToPage(
        val pageIndex: Int,
        val contentPageIndex: Int?,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidNavigateToSpread(
        val leftPageIndex: Int,
        val leftContentPageIndex: Int,
        val gesture: EditionsReaderGesture,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data class DidRotateToOrientation(val orientation: EditionsReaderOrientation) : EditionsReaderEvent()

    /**
     * Holds no payload, so one shared instance stands for every occurrence.
     */
    data object DidNavigateFromPageGridView : EditionsReaderEvent()

    data class DidStartFillingCrossword(
        val pageIndex: Int,
        val contentPageIndex: Int,
        val orientation: EditionsReaderOrientation,
    ) : EditionsReaderEvent()

    data object HtmlOverlayEvent : EditionsReaderEvent()
}
