/*
 * Keeps the ad selector script, its etag and the selector state as strings in three files. All
 * disk reads and writes run on the background executor. Loads then pass their results back through
 * the main executor to a completion callback, while saves return at once without any callback.
 * Whether a load sees an earlier save depends on the background executor running tasks in
 * submission order.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.concurrent.Executor;

//NULLABILITY: This whole file is still missing nullability annotations
class SlotAdFiles {
    private final Executor mBackgroundExecutor;
    private final Executor mMainExecutor;
    private final File mAdSelectorFile;
    private final File mEtagFile;
    private final File mStateFile;

    public SlotAdFiles(final Executor mainExecutor,
                       final Executor backgroundExecutor,
                       final File adSelectorFile,
                       final File adSelectorEtagFile,
                       final File adSelectorStateFile) {
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mAdSelectorFile = adSelectorFile;
        mEtagFile = adSelectorEtagFile;
        mStateFile = adSelectorStateFile;
    }

    /**
     * Reads on the background executor, then posts the callback to the main executor, so
     * completion code runs there and never blocks on disk.
     */
    private void loadString(final File file, final StringLoadCompletion completion) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String string = Helpers.loadStringFromDisk(file);
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(string);
                    }
                });
            }
        });
    }

    private void saveString(final File file, final String string) {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Helpers.saveStringToDisk(file, string);
            }
        });
    }

    public void loadAdSelector(final AdSelectorLoadCompletion completion) {
        Log.debug("Loading ad selector.");
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The script and etag are read in one background task, so the callback receives
                // both values together in one call.
                final String javascript = Helpers.loadStringFromDisk(mAdSelectorFile);
                final String etag = Helpers.loadStringFromDisk(mEtagFile);
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(javascript, etag);
                    }
                });
            }
        });
    }

    public void loadState(final StringLoadCompletion completion) {
        Log.debug("Loading state.");
        loadString(mStateFile, completion);
    }

    public void saveAdSelector(final String javascript, final String etag) {
        Log.debug("Saving ad selector.");
        saveString(mAdSelectorFile, javascript);
        // A null etag leaves the existing etag file as it is, so a later loadAdSelector returns
        // the new script with the previous etag.
        if (null != etag) {
            saveString(mEtagFile, etag);
        }
    }

    public void saveState(final String state) {
        Log.debug("Saving state.");
        saveString(mStateFile, state);
    }

    /**
     * Called on the main executor with the script and etag read from disk.
     */
    public interface AdSelectorLoadCompletion {
        void onComplete(String selector, String etag);
    }

    /**
     * Called on the main executor with the string read by loadString.
     */
    public interface StringLoadCompletion {
        void onComplete(String string);
    }
}
