/*
 * Builds SimpleDateFormat instances for four timestamp layouts, all using Locale.ROOT so parsing
 * does not depend on the device language. Each method returns a new instance. SimpleDateFormat is
 * not thread-safe, so callers should not share one across threads.
 */
package fi.selbenix.common.appconfig;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class DateFormatFactory {
    public static final DateFormatFactory INSTANCE = new DateFormatFactory();

    private DateFormatFactory() {
    }

    public final SimpleDateFormat booksJsonDateFormat() {
        // The quoted 'Z' is a literal character, so no zone is read from the text and the
        // formatter's default time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    }

    public final SimpleDateFormat millisecondsWithZDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.ROOT);
    }

    public final SimpleDateFormat readingListDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", Locale.ROOT);
    }

    public final SimpleDateFormat readingListFallbackDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ROOT);
    }
}
