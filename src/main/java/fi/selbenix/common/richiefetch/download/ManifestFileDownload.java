/*
 * Checks the filesystem before downloading a manifest file, and only fetches it when no usable
 * copy exists. On the filesystem executor it looks first at the destination path, then at the
 * download path. A file whose size matches the expected size, or any file when the size is -1, is
 * accepted without network access; a file of the wrong size is deleted. Otherwise a download is
 * taken from the factory on the callback queue and started with this object as its listener. A
 * finished download has its size checked and is renamed to the destination. Every callback to the
 * caller's listener is posted to the callback queue.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

public class ManifestFileDownload implements IFileDownload, FileDownloadListener
{
    private final String mDestinationPath;
    private final String mDownloadPath;
    /**
     * The expected size in bytes; -1 means unknown, and then any existing file is accepted.
     */
    private final long mDownloadSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFilesystemExecutor;
    private final RunnableQueue mCallbackQueue;

    private boolean mCancelled = false;
    private FileDownloadListener mListener;
    private IFileDownload mFileDownload;

    public ManifestFileDownload(String destinationPath,
                                String downloadPath,
                                long downloadSize,
                                DownloadFactory downloadFactory,
                                Executor filesystemExecutor,
                                RunnableQueue callbackQueue)
    {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public void start(FileDownloadListener listener)
    {
        // Do nothing if the download has already been cancelled.
        if (mCancelled) {
            return;
        }

        // Stored before the asynchronous preflight begins, because every notify helper does
        // nothing while the listener is null.
        mListener = listener;

        preflightCheck();
    }

    @Override
    public void cancel()
    {
        mCancelled = true;
        // If the inner download has not been created yet, the flag alone stops startActualDownload
        // from creating one.
        if (mFileDownload == null) {
            return;
        }
        mFileDownload.cancel();
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long receivedBytes, long totalSize)
    {
        onDownloadProgress(receivedBytes, totalSize);
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception)
    {
        failed(statusCode, exception);
    }

    @Override
    public void onStart(IFileDownload fileDownload)
    {
        onStart();
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int statusCode)
    {
        // The inner download's status code is dropped here, because the file still has to pass the
        // size check and be moved first.
        fileDownloaded(path);
    }

    private void preflightCheck()
    {
        mFilesystemExecutor.execute(() -> {
            boolean needsDownloading = true;
            File destinationFile = new File(mDestinationPath);

            if (destinationFile.exists()) {
                // File exists at destination. If the size matches, there is no need to download.
                long destinationFileSize = destinationFile.length();
                // Example: with an expected size of 1024, a 1024-byte destination file is reported
                // as done at once, while a 1000-byte file goes to the else branch and is deleted.
                if (mDownloadSize == -1 || destinationFileSize == mDownloadSize) {
                    needsDownloading = false;
                    // Progress is only reported for a known, positive size; a size of -1 or 0
                    // skips it.
                    if (mDownloadSize > 0) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    }
                    successfulFileDownload(mDestinationPath);
                } else {
                    destinationFile.delete();
                    needsDownloading = true;
                }
            } else {
                // With no destination file, a file left at the download path by an earlier run may
                // still be usable and is moved instead of downloaded again.
                File downloadFile = new File(mDownloadPath);
                if (downloadFile.exists()) {
                    long destinationFileSize = downloadFile.length();
                    if (mDownloadSize == -1) {
                        // We don't know the size before pre-existing file, so assume it's good.
                        needsDownloading = false;
                        fileDownloaded(mDownloadPath);
                    } else if (destinationFileSize == mDownloadSize) {
                        // Send size update to listener since we avoid downloading.
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                        fileDownloaded(mDownloadPath);
                        needsDownloading = false;
                    } else if (downloadFile.delete()) {
                        needsDownloading = true;
                    } else {
                        needsDownloading = false;
                        failed(-1, null);
                    }
                }
            }

            if (needsDownloading) {
                startActualDownload();
            }
        });
    }

    private void startActualDownload()
    {
        // The factory call and the start of the download are dispatched to the callback queue.
        mCallbackQueue.post(() -> {
            if (mCancelled) {
                return;
            }
            // The factory returns an unstarted download, and this object becomes its listener, so
            // the inner callbacks go through the private helpers below.
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(ManifestFileDownload.this);
        });
    }

    private void notifyReceivedBytes(long size, long totalSize)
    {
        if (mListener != null) {
            mCallbackQueue.post(() -> {
                mListener.onDownloadProgress(ManifestFileDownload.this, size, totalSize);
            });
        }
    }

    private void fileDownloaded(String path)
    {
        mFilesystemExecutor.execute(() -> {
            File downloadFile = new File(path);
            long downloadFileSize = downloadFile.length();
            // Example: an expected size of 2048 and a 2000-byte file give failed(-1, null); with a
            // size of -1 any length passes.
            boolean isSizeCorrect = (downloadFileSize == mDownloadSize) || (mDownloadSize == -1);

            if (!isSizeCorrect) {
                failed(-1, null);
                return;
            }

            boolean successfulMove = true;
            File destinationFile = new File(mDestinationPath);

            // Missing parent directories are created before the rename; if creating them fails,
            // failure is reported instead of trying the rename.
            if (!destinationFile.getParentFile().exists()) {
                boolean dirsSucceeded = destinationFile.getParentFile().mkdirs();
                if (!dirsSucceeded) {
                    failed(-1, null);
                    return;
                }
            }

            // File.renameTo returns false instead of throwing, so its result is the only sign of
            // whether the move worked.
            successfulMove = downloadFile.renameTo(destinationFile);

            if (!successfulMove) {
                // Couldn't rename! :(
                failed(-1, null);
                return;
            }

            successfulFileDownload(mDestinationPath);
        });
    }

    private void onStart()
    {
        if (mListener == null) {
            return;
        }

        mCallbackQueue.post(() -> {
            mListener.onStart(ManifestFileDownload.this);
        });
    }

    private void successfulFileDownload(String path)
    {
        if (mListener == null) {
            return;
        }

        mCallbackQueue.post(() -> {
            // Success is always reported with status -1, both for files found on disk and for
            // downloaded ones.
            mListener.onSucceedDownloadToPath(ManifestFileDownload.this, path, -1);
        });
    }

    private void onDownloadProgress(long size, long totalSize)
    {
        if (mListener == null) {
            return;
        }

        mCallbackQueue.post(() -> {
            mListener.onDownloadProgress(ManifestFileDownload.this, size, totalSize);
        });
    }

    private void failed(int statusCode, Exception exception)
    {
        if (mListener == null) {
            return;
        }

        mCallbackQueue.post(() -> {
            mListener.onFailedDownload(ManifestFileDownload.this, statusCode, exception);
        });
    }

    public interface DownloadFactory
    {
        /**
         * Produces an unstarted {@link IFileDownload} that is then started by the object that called
         * this {@link DownloadFactory}.
         * @return The download
         */
        IFileDownload getDownload();
    }
}
