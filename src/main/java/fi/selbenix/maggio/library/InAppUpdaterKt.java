/*
 * Holds a single private millisecond threshold constant.
 */
package fi.selbenix.maggio.library;

public final class InAppUpdaterKt {
    private static final int FLEXIBLE_UPDATE_DISPLAY_THRESHOLD_MILLIS = 72000000; // 20 hours
}
