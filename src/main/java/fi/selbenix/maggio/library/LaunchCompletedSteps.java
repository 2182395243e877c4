/*
 * Enumerates six launch steps, each with an integer value from 1 to 6 that follows its declaration
 * order. getEntries returns the immutable EnumEntries built once from values().
 */
package fi.selbenix.maggio.library;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LaunchCompletedSteps {
    SYNC_APP_CONFIG(1),
    INIT_APP(2),
    REFRESH_ENTITLEMENTS(3),
    GET_USER_TOKEN(4),
    ENSURE_FIREBASE_ID(5),
    APP_READY_TO_LAUNCH(6);

    private final int value;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    LaunchCompletedSteps(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    public static EnumEntries<LaunchCompletedSteps> getEntries() {
        return $ENTRIES;
    }
}
