/*
 * Gathers the four formats from DateFormatFactory into a list in this order: books JSON, reading
 * list, the six-fraction-digit Z form, then the reading-list fallback. Every call builds new
 * formatter instances.
 */
package fi.selbenix.common.appconfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class DateFormats {
    public static final DateFormats INSTANCE = new DateFormats();

    private DateFormats() {
    }

    public static List<DateFormat> formats() {
        // Order matters for any caller that tries the formats in turn. The plain-seconds literal-Z
        // layout is first, and the offset form without fractions comes last.
        return CollectionsKt.listOf(
                new SimpleDateFormat[]{DateFormatFactory.INSTANCE.booksJsonDateFormat(),
                        DateFormatFactory.INSTANCE.readingListDateFormat(),
                        DateFormatFactory.INSTANCE.millisecondsWithZDateFormat(),
                        DateFormatFactory.INSTANCE.readingListFallbackDateFormat()});
    }
}
