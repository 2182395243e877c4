package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Shares one underlying download among several DeduplicatedFileDownload entries that want the same
 * file. Start and progress callbacks are passed straight to each entry that is not cancelled and
 * has a listener. On failure, the owner listener is told first, then each entry, and the list is
 * emptied. On success, the owner is told, then on the filesystem executor the downloaded file is
 * copied to each live entry's destination. Each entry's result is posted to the callback queue,
 * and finally the list is emptied and the source file deleted.
 */
class MultilistenerDownload implements FileDownloadListener
{
    public interface RichieFetchMultilistenerDownloadListener
    {
        void onSucceedDownloadToPath(MultilistenerDownload download, String path);
        void onFailedDownload(MultilistenerDownload download, Exception exception);
    }

    IFileDownload download;
    boolean isStarted;
    String hashId;

    /**
     * Adding and removing lock on this list; the callbacks work on snapshots taken by listeners().
     */
    private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Held weakly, so this object does not keep its owner alive; once the owner is collected,
     * owner notifications are skipped.
     */
    private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;

    public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue)
    {
        super();
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long receivedBytes, long totalSize)
    {
        // A snapshot is used, so entries added or removed during this pass do not change it.
        for (DeduplicatedFileDownload download : listeners()) {
            // Download may not be cancelled in case where one of duplicate files cancelled but still
            // using same base download
            if (download.isCancelled() == false && download.mListener != null) {
                download.mListener.onDownloadProgress(download, receivedBytes, totalSize);
            }
        }
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception)
    {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onFailedDownload(this, exception);
        }

        for (DeduplicatedFileDownload download : listeners()) {
            // Download may not be cancelled in case where one duplicate file cancelled but still
            // using same base download
            if (download.isCancelled() == false && download.mListener != null) {
                download.mListener.onFailedDownload(download, statusCode, exception);
            }
        }
        // A failure is final, so the entries are dropped and later callbacks reach no one.
        mListenerDownloads.clear();
    }

    @Override
    public void onStart(IFileDownload fileDownload)
    {
        for (DeduplicatedFileDownload download : listeners()) {
            if (download.isCancelled() == false && download.mListener != null) {
                download.mListener.onStart(download);
            }
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int statusCode)
    {
        if (mListener != null && mListener.get() != null) {
            mListener.get().onSucceedDownloadToPath(this, path);
        }

        // Copying to each destination happens off the calling thread, on the filesystem executor.
        mFileSystemExecutor.execute(() -> {
            for (DeduplicatedFileDownload download : listeners()) {
                if (download.isCancelled() == false) {
                    File destinationFile = new File(download.destinationPath());
                    // The mkdirs result is not used; checking that the parent exists counts
                    // directories that were already there as success.
                    destinationFile.getParentFile().mkdirs();
                    boolean ok = destinationFile.getParentFile().exists();

                    // An existing destination file is not overwritten and counts as success.
                    if (ok && !destinationFile.exists()) {
                        ok = Helpers.copyFile(new File(path), destinationFile);
                    }

                    // Cancellation is checked again because the copy may have taken a while.
                    if (!download.isCancelled() && download.mListener != null) {
                        // An effectively final copy of ok, for use inside the lambda.
                        boolean success = ok;
                        mCallbackQueue.post(() -> {
                            if (success) {
                                download.mListener.onSucceedDownloadToPath(
                                    download, download.destinationPath(), statusCode);
                            } else {
                                download.mListener.onFailedDownload(download, statusCode, null);
                            }
                        });
                    }
                } else {
                    // Skip cancelled downloads and continue with the remaining listeners
                    continue;
                }
            }
            mListenerDownloads.clear();

            // The shared source file is deleted only after every copy; a failed delete is only
            // logged.
            if (!new File(path).delete()) {
                Log.error("Couldn't remove downloaded file: " + path);
            }
        });
    }

    public void addListenerDownload(DeduplicatedFileDownload fileDownload)
    {
        synchronized (mListenerDownloads) {
            mListenerDownloads.add(fileDownload);
        }
    }

    public int numListeners()
    {
        return mListenerDownloads.size();
    }

    public void removeListenerDownload(DeduplicatedFileDownload fileDownload)
    {
        synchronized (mListenerDownloads) {
            mListenerDownloads.remove(fileDownload);
        }
    }

    public void setListener(RichieFetchMultilistenerDownloadListener mListener)
    {
        this.mListener = new WeakReference<>(mListener);
    }

    private List<DeduplicatedFileDownload> listeners()
    {
        // Create copy of the list and return it, so we can safely iterate without getting concurrent modification error
        return new ArrayList<DeduplicatedFileDownload>(mListenerDownloads);
    }
}
