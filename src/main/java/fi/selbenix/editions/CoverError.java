package fi.selbenix.editions;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Errors emitted by [EditionCoverBytesProvider] or [EditionCoverBitmapProvider].
 */
public enum CoverError {
    /**
     * A cover image for requested edition does not exist in cache.
     */
    NO_CACHED_COVER,

    /**
     * The requested bounding box had invalid dimensions.
     */
    INVALID_BOUNDING_BOX,

    /**
     * The request was canceled.
     */
    CANCELED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
