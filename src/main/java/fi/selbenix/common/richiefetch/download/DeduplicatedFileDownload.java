/*
 * Download handle whose start and cancel behaviour is supplied from outside as callbacks. Each
 * callback runs at most once, because start and cancel clear their function after invoking it.
 * Once cancelled, start returns at once, so a handle cancelled before starting never triggers the
 * start function or records a listener.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

public class DeduplicatedFileDownload implements IFileDownload {
    private final String mDestinationPath;
    private boolean mIsCancelled;
    private CancelFunction mCancelFunction;
    private StartFunction mStartFunction;
    /**
     * Package-visible so code in this package can reach the listener recorded by start.
     */
    FileDownloadListener mListener;

    public DeduplicatedFileDownload(@NonNull String destinationPath) {
        mDestinationPath = destinationPath;
    }

    @Override
    public void cancel() {
        // The flag is set before the cancel function runs, so the handle reports cancelled even if
        // no cancel function was set.
        mIsCancelled = true;
        if (mCancelFunction != null) {
            mCancelFunction.invoke(this);
            mCancelFunction = null;
        }
    }

    public @NonNull String destinationPath() {
        return mDestinationPath;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void setCancelFunction(CancelFunction cancelFunction) {
        mCancelFunction = cancelFunction;
    }

    public void setStartFunction(StartFunction startFunction) {
        mStartFunction = startFunction;
    }

    @Override
    public void start(@NonNull FileDownloadListener listener) {
        if (mIsCancelled) return;
        mListener = listener;
        if (mStartFunction != null) {
            mStartFunction.invoke(listener);
            mStartFunction = null;
        }
    }

    @FunctionalInterface
    public interface CancelFunction {
        void invoke(@NonNull DeduplicatedFileDownload download);
    }

    @FunctionalInterface
    public interface StartFunction {
        void invoke(@NonNull FileDownloadListener listener);
    }
}
