package fi.selbenix.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OpenError {
    /**
     * The requested [Edition] has not been downloaded.
     */
    EDITION_NOT_DOWNLOADED,

    /**
     * The requested [Edition] was not found on the local file system.
     */
    EDITION_NOT_FOUND,

    /**
     * The requested [Edition] is already being opened.
     */
    EDITION_ALREADY_BEING_OPENED,

    /**
     * Something went wrong and the [Edition] cannot be opened.
     */
    EDITION_OPENING_ERROR;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
