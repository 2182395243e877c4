/*
 * Holds three private string keys and no methods, so only code inside this class can read them.
 */
package fi.selbenix.maggio.library.paywall;

import org.jetbrains.annotations.NotNull;

public final class NewsPaywallMeterKt {

    @NotNull
    private static final String KEY_CALENDAR_PERIOD_DATE = "CalendarPeriod";

    @NotNull
    private static final String KEY_PAYWALL_STORE = "RichieNewsPaywall";

    @NotNull
    private static final String KEY_USED_IDS = "UsedIds";
}
