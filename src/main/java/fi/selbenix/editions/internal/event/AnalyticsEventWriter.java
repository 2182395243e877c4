/*
 * Turns reader callbacks into analytics Event objects and writes them through the injected
 * EventWriter. Each callback builds an event named from EditionEventKeys, adds the issue details
 * from AnalyticsInfo when it is present, then adds its own attributes. Most events are written at
 * once. When page-view duration is on, each page view is held in one pending slot together with
 * its start time. The next page navigation, activity destroy or logPendingEvents call closes that
 * view, adds the elapsed seconds and writes it.
 */
package fi.selbenix.editions.internal.event;

import android.app.Activity;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.EventWriter;
import fi.selbenix.editions.EditionEventKeys;
import fi.selbenix.maggio.reader.AnalyticsListener;

import java.util.Date;

public class AnalyticsEventWriter implements AnalyticsListener {
    /**
     * Internal attribute that holds a pending view's epoch-millisecond start time; it is removed
     * before the event is written.
     */
    private static final String KEY_START_TIME = "start_time";

    private final EventWriter mEventWriter;
    /**
     * Fixed at construction; when true, page views are deferred so a duration can be added.
     */
    private boolean mPageViewIncludesDuration;

    /**
     * At most one page view is pending at a time; null when none is waiting.
     */
    private Event mPendingPageViewEvent;

    public AnalyticsEventWriter(boolean pageViewIncludesDuration, EventWriter eventWriter) {
        mPageViewIncludesDuration = pageViewIncludesDuration;
        mEventWriter = eventWriter;
    }

    private Event eventWithIssueInfo(
            String eventName, AnalyticsInfo analyticsInfo) {
        // Passes a null activity through to Event.create.
        return eventWithIssueInfo(eventName, null, analyticsInfo);
    }

    private Event eventWithIssueInfo(
            String eventName, Activity activity, AnalyticsInfo analyticsInfo) {
        Event event = Event.create(eventName, activity);
        // With null info the event carries only its name, plus the activity if one was given, and
        // no issue attributes.
        if (analyticsInfo != null) {
            event = event.withAttribute("ProductName", analyticsInfo.getProductName())
                    .withAttribute("IssueName", analyticsInfo.getIssueTitle())
                    .withAttribute("ProductTag", analyticsInfo.getProductTag())
                    .withAttribute("IssueGuid", analyticsInfo.getIssueID());
        }
        return event;
    }

    private void addPageViewEvent(Event event, Date startTime) {
        // Replaces any existing pending event without sending it, so callers have to flush first,
        // as onNavigatedToPage does.
        mPendingPageViewEvent = event.withAttribute(KEY_START_TIME, startTime.getTime());
    }

    private void sendPendingPageViewEvent(Date endTime) {
        // Returns silently when nothing is pending or the start time is absent.
        if (mPendingPageViewEvent == null ||
                mPendingPageViewEvent.getAttributes() == null ||
                !mPendingPageViewEvent.getAttributes().containsKey(KEY_START_TIME)) {
            return;
        }

        // Reads the start time back as a long, which relies on addPageViewEvent having stored a
        // long value.
        long startTime = (long) mPendingPageViewEvent.getAttributes().get(KEY_START_TIME);
        // Integer division truncates: a start of 10,000 ms and an end of 12,999 ms give 2,999 /
        // 1000 = 2 seconds.
        long duration = (endTime.getTime() - startTime) / 1000; // seconds
        // A negative value means the end time is before the start. The event then stays pending
        // without being written.
        if (duration < 0) {
            Log.warn("Invalid duration: " + duration);
            return;
        }

        // Removes the start time from the map returned by getAttributes before writing, so it is
        // not sent with the event.
        mPendingPageViewEvent.getAttributes().remove(KEY_START_TIME);
        mEventWriter.write(mPendingPageViewEvent
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_VIEW_DURATION, duration));

        // Clearing the slot stops the same view from being written twice.
        mPendingPageViewEvent = null;
    }

    /**
     * Flushes any pending page view, timing it up to now; does nothing when none is pending.
     */
    public void logPendingEvents() {
        sendPendingPageViewEvent(new Date());
    }

    @Override
    public void onClosedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        mEventWriter.write(eventWithIssueInfo(EditionEventKeys.EVENT_DID_CLOSE_TOC_LIST, analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onDidStartFillingCrossword(
            AnalyticsInfo analyticsInfo,
            int pageIndex,
            int contentPageIndex,
            String pageTitle,
            String pageCategory,
            String pageAnalyticsId,
            String orientation
    ) {
        // Indices are converted to one-based strings, so pageIndex 0 becomes "1". The crossword
        // event is always written at once and is never deferred.
        Event event = eventWithIssueInfo(EditionEventKeys.EVENT_DID_START_FILLING_CROSSWORD, analyticsInfo)
                .withAttribute("Orientation", orientation)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_NUMBER, Integer.toString(pageIndex + 1))
                .withAttribute(EditionEventKeys.ATTRIBUTE_CONTENT_PAGE_NUMBER, Integer.toString(contentPageIndex + 1))
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_TITLE, pageTitle)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_CATEGORY, pageCategory)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_ANALYTICS_ID, pageAnalyticsId);

        mEventWriter.write(event);
    }

    @Override
    public void onDidStartReading(AnalyticsInfo analyticsInfo) {
        // This callback and onLinkClicked drop the event when info is null. The other callbacks
        // still write it, just without issue attributes.
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(EditionEventKeys.EVENT_DID_OPEN_ISSUE, analyticsInfo));
    }

    @Override
    public void onIssueReadingActivityDestroy(AnalyticsInfo analyticsInfo) {
        // Flushing first ends the last page view at destroy time and writes it before the destroy
        // event.
        sendPendingPageViewEvent(new Date());

        mEventWriter.write(eventWithIssueInfo(
                EditionEventKeys.EVENT_DID_DESTROY_READING_ACTIVITY, analyticsInfo));
    }

    @Override
    public void onLinkClicked(AnalyticsInfo analyticsInfo, String pageGuid, String url) {
        if (analyticsInfo == null) {
            Log.debug("AnalyticsInfo is missing.");
            return;
        }
        mEventWriter.write(eventWithIssueInfo(EditionEventKeys.EVENT_DID_OPEN_LINK, analyticsInfo)
                .withAttribute(EditionEventKeys.ATTRIBUTE_ISSUE_PAGE_GUID, pageGuid)
                .withAttribute(EditionEventKeys.ATTRIBUTE_URL, url));
    }

    @Override
    public void onNavigatedToPage(
            Activity activity,
            AnalyticsInfo analyticsInfo,
            int pageIndex,
            int contentPageIndex,
            int pageCount,
            String pageGuid,
            String pageTitle,
            String pageCategory,
            String pageAnalyticsId,
            String gesture,
            String orientation
    ) {
        Log.verbose("Page number: " + pageIndex);

        Event event = eventWithIssueInfo(EditionEventKeys.EVENT_DID_NAVIGATE_TO_PAGE, activity, analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_NUMBER, Integer.toString(pageIndex + 1))
                .withAttribute(EditionEventKeys.ATTRIBUTE_CONTENT_PAGE_NUMBER, Integer.toString(contentPageIndex + 1))
                .withAttribute(EditionEventKeys.ATTRIBUTE_ISSUE_PAGE_COUNT, Integer.toString(pageCount))
                .withAttribute(EditionEventKeys.ATTRIBUTE_ISSUE_PAGE_GUID, pageGuid)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_TITLE, pageTitle)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_CATEGORY, pageCategory)
                .withAttribute(EditionEventKeys.ATTRIBUTE_PAGE_ANALYTICS_ID, pageAnalyticsId);

        // The previous view is closed at the moment of this navigation, and the new one starts
        // then. For example, if page 1 is opened at 0 s and page 2 at 5 s, page 1 is written with
        // PageViewDuration 5 and page 2 becomes pending.
        if (mPageViewIncludesDuration) {
            sendPendingPageViewEvent(new Date());
            addPageViewEvent(event, new Date());
        } else {
            // Without duration mode the page view is written at once and has no PageViewDuration.
            mEventWriter.write(event);
        }
    }

    @Override
    public void onNavigatedToThumbnailGrid(
            AnalyticsInfo analyticsInfo,
            String gesture,
            String orientation
    ) {
        Log.verbose("");

        mEventWriter.write(eventWithIssueInfo(EditionEventKeys.EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW, analyticsInfo)
                .withAttribute("Gesture", gesture)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onOpenedTOC(AnalyticsInfo analyticsInfo, String orientation) {
        mEventWriter.write(eventWithIssueInfo(EditionEventKeys.EVENT_DID_OPEN_TOC_LIST, analyticsInfo)
                .withAttribute("Orientation", orientation));
    }

    @Override
    public void onRotated(AnalyticsInfo analyticsInfo, String orientation) {
        mEventWriter.write(eventWithIssueInfo(EditionEventKeys.EVENT_DID_ROTATE_TO_ORIENTATION, analyticsInfo)
                .withAttribute("Orientation", orientation));
    }
}
