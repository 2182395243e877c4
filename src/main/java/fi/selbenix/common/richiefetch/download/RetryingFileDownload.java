package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

/**
 * Retries a download through a factory that takes a timeout, using DownloadRetry to decide whether
 * and when to try again. A retry happens on a retryable HTTP status, whether it arrives with
 * success or failure, and on any failure carrying a 2xx status. Retries are posted with a delay to
 * the given queue and call start again, which creates a fresh inner download. Progress is passed
 * on only when it goes above the highest value already reported, so the listener sees no drop
 * across attempts.
 */
public class RetryingFileDownload implements IFileDownload, FileDownloadListener
{
    public interface TimeoutFileDownloadFactory
    {
        IFileDownload getFileDownload(int timeout);
    }

    private final TimeoutFileDownloadFactory mDownloadFactory;
    private final RunnableQueue mDelayedRetryQueue;

    /**
     * Not reset by start. Example: if attempt one reaches 500 bytes, the retry's progress events
     * for 200 and 300 are suppressed until a value above 500 arrives.
     */
    private long mHighestNotifiedReceivedBytes = 0;
    /**
     * Reset for each attempt; if it is above zero, the retry decision uses the byte count.
     */
    private long mBytesReceived;

    private DownloadRetry mDownloadRetry;
    private FileDownloadListener mFileDownloadListener;
    private IFileDownload mFileDownload;
    private volatile boolean mCancelled;

    public RetryingFileDownload(TimeoutFileDownloadFactory downloadFactory, RunnableQueue delayedRetryQueue)
    {
        mDownloadFactory = downloadFactory;
        mDelayedRetryQueue = delayedRetryQueue;
    }

    @Override
    public void start(FileDownloadListener listener)
    {
        mCancelled = false;
        mBytesReceived = 0;
        // mDownloadRetry is created on the first retry, so only the first attempt gets timeout 5
        // and every retry gets 60.
        boolean isfirstTry = mDownloadRetry == null;
        mFileDownloadListener = listener;
        mFileDownload = mDownloadFactory.getFileDownload(isfirstTry ? 5 : 60);
        mFileDownload.start(this);
    }

    @Override
    public void cancel()
    {
        mCancelled = true;
        if (mFileDownload != null) {
            mFileDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long receivedBytes, long totalSize)
    {
        mBytesReceived = receivedBytes;
        if (mHighestNotifiedReceivedBytes >= receivedBytes) {
            return;
        }

        mHighestNotifiedReceivedBytes = receivedBytes;
        if (mFileDownloadListener != null) {
            mFileDownloadListener.onDownloadProgress(this, receivedBytes, totalSize);
        }
    }

    @Override
    public void onStart(IFileDownload fileDownload)
    {
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int statusCode)
    {
        // A success callback with a retryable status counts as a failed attempt.
        if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode)) {
            retryDownloadWithStatusCode(statusCode, null);
            return;
        }

        if (mFileDownloadListener != null) {
            mFileDownloadListener.onSucceedDownloadToPath(this, path, statusCode);
        }
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception)
    {
        // Example: 206 / 100 == 2, so a failure reported with a 2xx status is retried too.
        boolean isSuccessResponse = (statusCode / 100 == 2);
        if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode) || isSuccessResponse) {
            retryDownloadWithStatusCode(statusCode, exception);
        } else {
            mFileDownloadListener.onFailedDownload(this, statusCode, exception);
        }
    }

    private void retryDownload()
    {
        // A cancel that arrives during the retry delay drops the pending attempt.
        if (mCancelled) {
            return;
        }
        start(mFileDownloadListener);
    }

    private void retryDownloadWithStatusCode(int httpStatusCode, Exception exception)
    {
        if (mDownloadRetry == null) {
            mDownloadRetry = new DownloadRetry();
        }

        Mutable<Float> millis = new Mutable<>((float) 0);
        boolean shouldTryAgain = false;
        // If the attempt received bytes, the overload that takes the byte count decides the retry.
        if (mBytesReceived > 0) {
            shouldTryAgain = mDownloadRetry.shouldRetry(mBytesReceived, millis);
        } else {
            shouldTryAgain = mDownloadRetry.shouldRetry(millis);
        }
        // The value set by shouldRetry is multiplied by 1000 and truncated; for example 1.5
        // becomes 1500.
        long waitTime = (long) (millis.getValue() * 1000);
        if (shouldTryAgain) {
            mDelayedRetryQueue.postDelayed(waitTime, this::retryDownload);
        } else {
            if (mFileDownloadListener != null) {
                // When no retry is allowed, the last status code and exception are passed on.
                mFileDownloadListener.onFailedDownload(this, httpStatusCode, exception);
            }
        }
    }
}
