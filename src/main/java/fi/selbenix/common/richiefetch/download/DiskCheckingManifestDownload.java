/*
 * Download that tries to satisfy a request by copying an existing file before falling back to a
 * real download. On start, candidate paths are scanned on the file-system executor, and the result
 * goes through the callback queue, either as immediate success at the destination path or by
 * starting the fallback with the same listener.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {
    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(@NonNull List<String> potentialPaths,
                                        @NonNull String destinationPath,
                                        @NonNull IFileDownload fallbackDownload,
                                        @NonNull Executor fileSystemExecutor,
                                        @NonNull RunnableQueue callbackQueue
    ) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Returns true at the first candidate that exists, is not a directory and copies successfully;
     * a failed copy moves on. Example: with paths a and b, where a is a directory, b is copied. An
     * empty list returns false.
     */
    private boolean findAndCopyFile() {
        for (String potentialPath : mPotentialPaths) {
            if (mIsCancelled) return false;
            File potentialFile = new File(potentialPath);
            if ( potentialFile.exists() &&
                    !potentialFile.isDirectory() &&
                    Helpers.copyFile(new File(potentialPath), new File(mDestinationPath))
            ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        // The flag is checked only before each candidate, so a copy already in progress is not
        // interrupted.
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(@NonNull FileDownloadListener listener) {
        mFileSystemExecutor.execute(() -> {
                if (findAndCopyFile()) {
                    mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(this, mDestinationPath, 0));
                } else {
                    mCallbackQueue.post(() -> mFallbackDownload.start(listener));
                }
        });
    }
}
