/*
 * Lists the reader gestures and pairs each with a lowercase label; None stands for no gesture at
 * all.
 */
package fi.selbenix.maggio.reader.editions.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EditionsReaderGesture {
    Pinch("pinch"),
    LeftSwipe("leftswipe"),
    RightSwipe("rightswipe"),
    Tap("tap"),
    None("none");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Label returned by getDescription; for example, LeftSwipe gives "leftswipe".
     */
    private final String description;

    EditionsReaderGesture(String description) {
        this.description = description;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getDescription() {
        return this.description;
    }
}
