/*
 * Checked exception carrying a message and, optionally, the exception that caused it.
 */
package fi.selbenix.maggio.reader.model;

public class JSONParsingException extends Exception {
    public JSONParsingException(String reason) {
        super(reason);
    }

    public JSONParsingException(String reason, Exception throwable) {
        super(reason, throwable);
    }
}
