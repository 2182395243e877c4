/*
 * Enumerates user gestures, each paired with a fixed lowercase string value.
 */
package fi.selbenix.maggio.library.event;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum Gesture {
    LEFT_SWIPE("leftswipe"),
    RIGHT_SWIPE("rightswipe"),
    TAP("tap"),
    NONE("none");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * String form of the gesture, such as "leftswipe" for LEFT_SWIPE, returned by getValue.
     */
    private final String value;

    Gesture(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return value;
    }
}
