/*
 * A Cronet exception carrying the fixed message "Unsatisfiable range" and no cause.
 */
package fi.selbenix.common.urldownload;

import org.chromium.net.CronetException;

public final class UnsatisfiableRangeException extends CronetException {
    public UnsatisfiableRangeException() {
        super("Unsatisfiable range", null);
    }
}
