/*
 * Checked exception for XML parsing failures, with a message and optionally the underlying cause.
 */
package fi.selbenix.maggio.reader.model;

public class XMLParsingException extends Exception
{
    public XMLParsingException(String detailMessage) {
        super(detailMessage);
    }

    public XMLParsingException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
