/*
 * Analytics event types for reading an issue, each carrying the string id used when the event is
 * reported. The nine ids are the same strings as the event-name constants in EditionEventKeys, so
 * a renamed id here has to be matched there to keep both in step.
 */
package fi.selbenix.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Analytics events, each with its string id.
 */
public enum AnalyticsEventId {
    EVENT_DID_BEGIN_READING ("Opened issue"),
    EVENT_DID_NAVIGATE_TO_PAGE ("Did navigate to page"),
    EVENT_DID_NAVIGATE_TO_PAGE_GRID_VIEW ("Did navigate to page grid view"),
    EVENT_DID_ROTATE_TO_ORIENTATION ("Did rotate to orientation"),
    EVENT_DID_OPEN_TOC_LIST ("Did open TOC list"),
    EVENT_DID_CLOSE_TOC_LIST ("Did close TOC list"),
    EVENT_DID_OPEN_LINK ("Page did open link"),
    EVENT_DID_DESTROY_READING_ACTIVITY ("Did destroy reading activity"),
    EVENT_DID_START_FILLING_CROSSWORD ("Did start filling crossword");

    /**
     * Holds every constant in declaration order, built once from values() so getEntries returns
     * the same object on each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String id;

    /**
     * Each constant passes its display id here, and the id cannot change afterwards.
     */
    AnalyticsEventId(String id) {
        this.id = id;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getId() {
        return id;
    }
}
