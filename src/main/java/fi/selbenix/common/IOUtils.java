/*
 * Deletes directories with Commons IO, either right away with any failure logged as a warning, or
 * on a LegacyAsyncTask with a set number of attempts. The background version runs its attempts in
 * the task body and passes the last attempt's exception to the completion step, which logs it and
 * then calls the optional callback.
 */
package fi.selbenix.common;

import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class IOUtils {
    private static final int DEFAULT_DELETE_TRY_COUNT = 3;

    public interface DeleteCompletion {
        void onDeletionCompleted();
    }

    private IOUtils() {
    }

    /**
     * Makes tryCount attempts. A successful attempt resets exception to null, so the completion
     * step sees an error only if the final attempt failed. With tryCount zero nothing is deleted
     * and the callback still runs.
     */
    public static void deleteDirQuietlyInBackground(File dir, int tryCount, DeleteCompletion deleteCompletion) {
        LegacyAsyncTask.<Exception>asyncTask(() -> {
            Exception exception = null;

            for (int i = 0; i < tryCount; ++i) {
                try {
                    FileUtils.deleteDirectory(dir);
                    Log.verbose("directory deleted: " + dir);
                    exception = null;
                } catch (Exception e) {
                    exception = e;
                    try {
                        // Short pause before the next attempt; an interrupt only ends the pause
                        // early.
                        Thread.sleep(200);
                    } catch (InterruptedException e1) {
                        // do nothing
                    }
                }
            }

            return exception;
        }, (Exception exception) -> {
            if (exception != null) {
                Log.error(exception);
            }
            // The callback is optional and runs whether or not deletion succeeded.
            if (deleteCompletion != null) {
                deleteCompletion.onDeletionCompleted();
            }
            return null;
        });
    }

    @SuppressWarnings("CatchMayIgnoreException")
    public static void deleteDirQuietly(File dir) {
        try {
            FileUtils.deleteDirectory(dir);
            Log.verbose("directory deleted: " + dir);
        } catch (IOException e) {
            // catch and ignore
            Log.warn("deleting directory failed, ignoring: " + dir, e);
        }
    }

    public static void deleteDirQuietlyInBackground(File dir, DeleteCompletion deleteCompletion) {
        deleteDirQuietlyInBackground(dir, DEFAULT_DELETE_TRY_COUNT, deleteCompletion);
    }
}
