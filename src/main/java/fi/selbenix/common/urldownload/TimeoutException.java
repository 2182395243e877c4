/*
 * A Cronet exception carrying the fixed message "Request timed out" and no cause.
 */
package fi.selbenix.common.urldownload;

import org.chromium.net.CronetException;

public final class TimeoutException extends CronetException {
    public TimeoutException() {
        super("Request timed out", null);
    }
}
