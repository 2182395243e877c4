/*
 * Converts counts of seconds or days to milliseconds and builds inclusive Date ranges for a
 * calendar year or month, in the default time zone.
 */
package fi.selbenix.maggio.library.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kotlin.Pair;

public final class DateUtilsKt {
    public static long seconds(long value) {
        return 1000L * value;
    }

    public static long days(long value) {
        // 86,400,000 ms per day, so days(2) is 172,800,000; very large counts overflow long
        // without error.
        return 86400000L * value;
    }

    public static Pair<Date, Date> dateRangeForYear(int year) {
        Calendar from = new GregorianCalendar(year, Calendar.JANUARY, 1, 0, 0, 0);
        // These constructors leave milliseconds at zero, so the end bound is 23:59:59.000.
        Calendar to = new GregorianCalendar(year, Calendar.DECEMBER, 31, 23, 59, 59);

        final Date fromDate = from.getTime();
        final Date toDate = to.getTime();
        return new Pair<>(fromDate, toDate);
    }

    public static Pair<Date, Date> dateRangeForMonth(int year, int monthOneBased) {
        Calendar from = new GregorianCalendar(year, monthOneBased - 1, 1, 0, 0, 0);
        // Year and month are read back from the start calendar, so lenient input such as month 13
        // rolls into the next year's January. Month 2 of a leap year gives an actual maximum of
        // 29.
        Calendar to = new GregorianCalendar(from.get(Calendar.YEAR), from.get(Calendar.MONTH),
                from.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);

        final Date fromDate = from.getTime();
        final Date toDate = to.getTime();
        return new Pair<>(fromDate, toDate);
    }
}
