/*
 * Exposes one public key constant, "errorMessage", under which an error message is stored or
 * looked up.
 */
package fi.selbenix.maggio.reader.editions;

public final class EditionsReaderActivityKt {
    public static final String ERROR_MESSAGE_KEY = "errorMessage";
}
