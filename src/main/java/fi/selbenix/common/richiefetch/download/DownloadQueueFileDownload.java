/*
 * Wraps one URL download from a shared download queue behind the IFileDownload interface and
 * relays its events to a FileDownloadListener. The constructor only stores settings. start builds
 * a URLDownload from the queue's factory, sets its timeouts, registers this object as its listener
 * and queues it. After that, onCompletion and onDownloadProgress forward results tagged with this
 * wrapper. cancel may come before or after start, and it is remembered in a flag.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadQueueFileDownload extends URLDownload.Listener implements IFileDownload {
    private FileDownloadListener mListener;
    private final String mUrl;
    private final int mTimeoutInSeconds;
    private final String mDestinationPath;
    private final IUrlDownloadQueue mDownloadQueue;
    private URLDownload mDownload;
    /**
     * Set by cancel. Once it is true, start returns without creating or queueing anything.
     */
    private boolean mIsCancelled = false;
    private boolean mPrioritized;

    public DownloadQueueFileDownload(@NonNull String url, int timeoutInSeconds, @NonNull String destinationPath, @NonNull IUrlDownloadQueue downloadQueue, boolean prioritized) {
        mUrl = url;
        mTimeoutInSeconds = timeoutInSeconds;
        mDestinationPath = destinationPath;
        mDownloadQueue = downloadQueue;
        mPrioritized = prioritized;
    }

    /**
     * Cancel download operation.
     */
    @Override
    public void cancel() {
        mIsCancelled = true;
        // Null until start has created the download, and it stays null if the URL was malformed,
        // so cancel then only sets the flag.
        if (mDownload != null) {
            mDownload.cancel();
        }
    }

    // URLDownload.Listener

    @Override
    public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
        // The listener can only be null here if start was given null, since it is stored before
        // this object is registered with the download.
        if (mListener == null) {
            return;
        }

        if (success) {
            mListener.onSucceedDownloadToPath(this, mDestinationPath, download.getHttpStatusCode());
        } else {
            mListener.onFailedDownload(this, download.getHttpStatusCode(), exception);
        }
    }

    @Override
    public void onDownloadProgress(URLDownload download) {
        if (mListener != null) {
            mListener.onDownloadProgress(this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
        }
    }

    @Override
    public void start(FileDownloadListener listener) {
        if (mIsCancelled) {
            return;
        }
        mListener = listener;
        try {
            mDownload = mDownloadQueue.getUrlDownloadFactory().downloadToFile(new URL(mUrl), new File(mDestinationPath));
        } catch (MalformedURLException e) {
            // The failure is reported synchronously with status -1, and mDownload remains null.
            mListener.onFailedDownload(this, -1, e);
            return;
        }
        mDownload.setListener(this);
        // Timeouts are given in milliseconds, so a value of 30 seconds becomes 30000 for both the
        // read and connect limits.
        mDownload.setReadTimeout(mTimeoutInSeconds * 1000);
        mDownload.setConnectTimeout(mTimeoutInSeconds * 1000);
        // The queue itself does no retries. FileDownloadFactory wraps this class in
        // RetryingFileDownload.
        mDownload.setMaxRetryCount(0);
        mDownloadQueue.queueDownload(mDownload, mPrioritized);
    }
}
