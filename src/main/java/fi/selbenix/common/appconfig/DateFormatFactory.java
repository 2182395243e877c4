/*
 * Creates SimpleDateFormat objects for fixed timestamp patterns; each call returns a new instance
 * because SimpleDateFormat is not thread-safe to share.
 */
package fi.selbenix.common.appconfig;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormatFactory {
    public static final DateFormatFactory INSTANCE = new DateFormatFactory();

    private DateFormatFactory() {
    }

    public final SimpleDateFormat booksJsonDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        // The quoted Z is only literal text, so this UTC zone is what makes the times UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public final SimpleDateFormat millisecondsWithZDateFormat() {
        // SSSSSS is milliseconds zero-padded to six digits, not microseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public final SimpleDateFormat readingListDateFormat() {
        // No zone is set, so formatting uses the default time zone and writes it as a numeric
        // offset.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", Locale.ROOT);
    }

    public final SimpleDateFormat readingListFallbackDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ROOT);
    }
}
