/*
 * Names the access levels that news analytics events report, and maps each one to the fixed
 * lowercase string that is sent to analytics.
 */
package fi.selbenix.maggio.library.news.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NewsEventAccessLevel {
    NO_ACCESS("no_access"),
    METERED_ACCESS("metered_access"),
    ;

    private final String analyticsValue;

    NewsEventAccessLevel(String analyticsValue) {
        this.analyticsValue = analyticsValue;
    }

    /**
     * The value reported to analytics for this access level.
     * E.g. "no_access"
     */
    public final String getAnalyticsValue() {
        return analyticsValue;
    }

    /**
     * This is built once from values(), so getEntries gives every caller the same list, in
     * declaration order.
     */
    private static final EnumEntries<NewsEventAccessLevel> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<NewsEventAccessLevel> getEntries() {
        return ENTRIES;
    }
}
