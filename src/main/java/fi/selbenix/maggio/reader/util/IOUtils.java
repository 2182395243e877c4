/*
 * Close and abort helpers that log checked failures rather than throw, so cleanup steps cannot
 * raise a second exception.
 */
package fi.selbenix.maggio.reader.util;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;

import java.io.Closeable;
import java.io.FileOutputStream;

public class IOUtils {
    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                Log.error("unexpected error from close", e);
                throw e; // a RuntimeException from close is unexpected, so rethrow it
            } catch (Exception e) {
                Log.warn("exception during close", e);
            }
        }
    }

    /**
     * Does nothing when atomicFile is null. Unlike closeSilently, any exception from failWrite,
     * runtime ones included, is only logged.
     */
    public static void failSilently(AtomicFile atomicFile, FileOutputStream fout) {
        if (atomicFile != null) {
            try {
                //noinspection deprecation
                atomicFile.failWrite(fout);
            } catch (Exception e) {
                Log.warn("exception during failWrite", e);
            }
        }
    }
}
