/*
 * Turns reader lifecycle calls and reader events into calls on an AnalyticsListener, tagging each
 * report with the same edition identity. One shared AnalyticsInfo, built over the edition, goes
 * with every report. didBeginReading and didEndReading bracket a reading session. handleEvent
 * sends each event to the matching listener callback by its type, and looks up page details in
 * edition.pages when the event carries a content page index. Gesture and orientation are passed on
 * as their description strings.
 */
package fi.selbenix.maggio.reader.editions.analytics

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.AnalyticsListener
import fi.selbenix.maggio.reader.editions.LegacyEdition
import fi.selbenix.maggio.reader.editions.Page

class EditionsReaderAnalytics(
    private val activity: Activity,
    private val edition: LegacyEdition,
    private val analyticsListener: AnalyticsListener
) {

    /**
     * Each getter reads the edition's property when it is called, so no values are copied when
     * this object is built.
     */
    private val analyticsInfo = object : AnalyticsListener.AnalyticsInfo {
        override fun getProductName() = edition.productName
        override fun getProductTag() = edition.productTag
        override fun getIssueID() = edition.id
        override fun getIssueTitle() = edition.title
    }

    /**
     * Reports that reading started; didEndReading reports the matching end.
     */
    fun didBeginReading() {
        analyticsListener.onDidStartReading(analyticsInfo)
    }

    /**
     * The end of reading goes to the listener's activity-destroy callback.
     */
    fun didEndReading() {
        analyticsListener.onIssueReadingActivityDestroy(analyticsInfo)
    }

    fun handleEvent(event: EditionsReaderEvent) {
        // Every event is logged, including ones that report nothing.
        Log.info("Event: $event")
        when (event) {
            is EditionsReaderEvent.DidNavigateToPage -> {
                // Navigation with a null content index is not reported. Otherwise the content
                // index, not pageIndex, picks the Page, so it must lie within edition.pages.
                event.contentPageIndex?.let { contentIndex ->
                    val pageIndex = event.pageIndex
                    val pages = edition.pages
                    val page: Page = pages[contentIndex]
                    // pages.size is sent as the total count, for example content index 2 of 10
                    // pages; the page id is sent as a string.
                    analyticsListener.onNavigatedToPage(
                        activity,
                        analyticsInfo,
                        pageIndex,
                        contentIndex,
                        pages.size,
                        page.id.toString(),
                        page.title,
                        page.kicker,
                        page.analyticsId,
                        event.gesture.description,
                        event.orientation.description
                    )
                }
            }
            // Leaving the grid view sends nothing to the listener.
            EditionsReaderEvent.DidNavigateFromPageGridView -> {}
            is EditionsReaderEvent.DidNavigateToGridView -> {
                analyticsListener.onNavigatedToThumbnailGrid(
                    analyticsInfo,
                    event.gesture.description,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidNavigateToSpread -> {
                TODO()
            }
            is EditionsReaderEvent.DidOpenLink -> {
                analyticsListener.onLinkClicked(
                    analyticsInfo,
                    "todo",
                    event.link.url.toString()
                )
            }
            is EditionsReaderEvent.DidOpenTOCList -> {
                analyticsListener.onOpenedTOC(
                    analyticsInfo,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidCloseTOCList -> {
                analyticsListener.onClosedTOC(
                    analyticsInfo,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidRotateToOrientation -> {
                analyticsListener.onRotated(
                    analyticsInfo,
                    event.orientation.description
                )
            }
            is EditionsReaderEvent.DidStartFillingCrossword -> {
                val pages = edition.pages
                // Here contentPageIndex is used directly, with no null check, so it must be a
                // valid index into edition.pages.
                val page: Page = pages[event.contentPageIndex]
                analyticsListener.onDidStartFillingCrossword(
                    analyticsInfo,
                    event.pageIndex,
                    event.contentPageIndex,
                    page.title,
                    page.kicker,
                    page.analyticsId,
                    event.orientation.description
                )
            }
            EditionsReaderEvent.HtmlOverlayEvent -> {
                TODO()
            }
        }
    }

}
