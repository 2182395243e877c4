/*
 * Wraps one issue file download built on a URLDownload from the injected queue, checking HTTP
 * status and content length and turning its callbacks into Listener events. A caller can first
 * call startProcessingExistingFile, which measures an existing destination file on the file-system
 * executor and reports back on the main thread. continueDownload then either reports success at
 * once, when that file already has the required length, or queues the network download. Most
 * callbacks check the shared cancelled flag and stop once cancel has run, and the URLDownload
 * callbacks assert they are on the main thread.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.MutableBoolean;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class IssueDownload {

    /**
     * Every event has an empty default body, so a subclass overrides only the events it needs.
     */
    public abstract static class Listener {
        public void issueDownloadDidStart(IssueDownload download) {}
        public void issueDownloadBytesReceived(IssueDownload download, long receivedBytes, long totalBytes) {}
        public void issueDownloadDidFailWithError(IssueDownload download, Exception error) {}
        public void issueDownloadDidSucceed(IssueDownload download) {}
        public void issueDownloadDidProcessExistingFile(IssueDownload download) {}
        public void issueDownloadReceivedRequiredContentLength(IssueDownload download, long length) {}
        public void issueDownloadReceivedResponse(IssueDownload download, boolean resumed, long startOffset) {}
    }

    private final Handler mMainThreadHandler;
    private final IUrlDownloadQueue mURLDownloadQueue;
    private final Executor mFileSystemExecutor;
    private final File mDestinationFile;
    private URLDownload mURLDownload;
    /**
     * A negative value means the length is unknown and the first response with a positive expected
     * length supplies it; zero skips both the length check and the full-file shortcut.
     */
    private long mRequiredContentLength;
    private Listener mListener;
    /**
     * Set by cancel and cleared again by startDownload.
     */
    private boolean mCancelled;
    /**
     * Written on the file-system executor by readAndNotifyDataForExistingFile and read by
     * continueDownload and getTotalDownloadedLength.
     */
    private long mProcessedBytesCount;
    private boolean mProcessingFoundFullFile;

    public IssueDownload(final IUrlDownloadQueue downloadQueue,
                         final Executor fileSystemExecutor,
                         final URL url,
                         final File destinationFile,
                         final long contentLength) {
        mURLDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mRequiredContentLength = contentLength;
        mDestinationFile = destinationFile;
        mCancelled = false;

        // The download writes straight into the destination file, so a partial or complete file
        // left there is what startProcessingExistingFile measures.
        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToFile(url, destinationFile);
        mURLDownload.setConnectTimeout(60000);
        mURLDownload.setReadTimeout(60000);

        // Allows exactly one automatic retry: the first unsuccessful completion calls
        // continueDownload and sets the flag, a second one in a row reports failure and clears it,
        // and any successful completion also clears it.
        final MutableBoolean hasRetriedNetworkError = new MutableBoolean(false);
        mURLDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }
                if (mListener != null) {
                    mListener.issueDownloadDidStart(IssueDownload.this);
                }
            }

            @Override
            public void onCompletion(URLDownload download, boolean result, Exception error) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                if (!result) {
                    if (hasRetriedNetworkError.getValue()) {
                        if (mListener != null) {
                            mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                    new DownloadErrorException("Download was not successful."));
                        }
                        // Cleared so that a later restart gets its own single retry.
                        hasRetriedNetworkError.setValue(false);
                    } else {
                        continueDownload();
                        hasRetriedNetworkError.setValue(true);
                    }
                    return;
                }

                hasRetriedNetworkError.setValue(false);
                int httpStatusCode = download.getHttpStatusCode();
                // 206 counts as success because it is a partial response to a range request.
                if (httpStatusCode == 200 || httpStatusCode == 206) {
                    if (mListener != null) {
                        mListener.issueDownloadDidSucceed(IssueDownload.this);
                    }
                } else {
                    String message = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", download.getURL(), httpStatusCode);
                    Log.error(message);
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                new Exception(message));
                    }
                }
            }

            @Override
            public void onReceivedResponse(URLDownload download) {
                Assertions.assertMainThread();
                if (mCancelled) {
                    return;
                }

                int httpStatusCode = download.getHttpStatusCode();
                // 416 is not rejected here; onCompletion later accepts only 200 and 206 as
                // success.
                if (httpStatusCode != 200 && httpStatusCode != 206 && httpStatusCode != 416) {
                    download.cancel();
                    // With the reference gone, startDownload does nothing and
                    // getTotalDownloadedLength returns 0 for this instance.
                    mURLDownload = null;
                    if (mListener != null) {
                        mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                new Exception("Received HTTP status code: " + httpStatusCode));
                    }
                    return;
                }

                boolean resumed = httpStatusCode == 206;
                // A range start above zero answered with 200 means the server sent the whole file
                // again; this is only logged, and the listener gets resumed false with offset 0.
                if (download.getRangeBeginValue() > 0 && !resumed) {
                    Log.warn("Server didn't resume download for url " + download.getURL());
                }

                long expectedTotalContentLength = download.getExpectedTotalContentLength();
                // Example: required -1 and server 5000 sets required to 5000 and notifies the
                // listener; required 4000 and server 5000 cancels and fails; required 0 is never
                // checked.
                if (expectedTotalContentLength > 0) {
                    if (mRequiredContentLength < 0) {
                        mRequiredContentLength = expectedTotalContentLength;
                        if (mListener != null) {
                            mListener.issueDownloadReceivedRequiredContentLength(IssueDownload.this,
                                    mRequiredContentLength);
                        }
                    } else if (mRequiredContentLength != expectedTotalContentLength &&
                            mRequiredContentLength > 0) {
                        String message = String.format(Locale.US, "Received expected content length %d doesn't match required length %d for URL '%s'.", expectedTotalContentLength, mRequiredContentLength, download.getURL());
                        Log.error(message);
                        download.cancel();
                        mURLDownload = null;
                        if (mListener != null) {
                            mListener.issueDownloadDidFailWithError(IssueDownload.this,
                                    new Exception(message));
                        }
                        return;
                    }
                }

                if (mListener != null) {
                    mListener.issueDownloadReceivedResponse(IssueDownload.this, resumed,
                            resumed ? download.getRangeBeginValue() : 0);
                }
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                // Passes the download's running received total and expected total straight to the
                // listener.
                if (mListener != null) {
                    mListener.issueDownloadBytesReceived(IssueDownload.this,
                            download.getReceivedTotalLength(),
                            download.getExpectedTotalContentLength());
                }
            }
        });
    }

    private void readAndNotifyDataForExistingFile() {
        Assertions.assertNotMainThread();

        // Example: required 5000 and file length 5000 set the full-file flag so continueDownload
        // skips the network; a 3000-byte file leaves it false and the download is queued.
        mProcessedBytesCount = mDestinationFile.length();
        mProcessingFoundFullFile = mRequiredContentLength > 0
                && mRequiredContentLength == mProcessedBytesCount;

        if (mCancelled) {
            return;
        }

        // The notification is posted to the main thread, and cancel is checked again because it
        // may run while the post is pending.
        mMainThreadHandler.post(() -> {
            if (mCancelled) {
                return;
            }

            if (mListener != null) {
                mListener.issueDownloadDidProcessExistingFile(IssueDownload.this);
            }
        });
    }

    /**
     * Repeated calls do nothing; dropping the URLDownload also means a later startDownload cannot
     * queue it again.
     */
    public void cancel() {
        if (mCancelled) {
            return;
        }

        mCancelled = true;
        if (mURLDownload != null) {
            mURLDownload.cancel();
            mURLDownload = null;
        }
    }

    /**
     * When the existing file is complete, the listener receives a resumed response at the file's
     * length followed by success, without any network request; onCompletion also calls this for
     * its one retry.
     */
    public void continueDownload() {
        if (mProcessingFoundFullFile) {
            if (mListener != null) {
                mListener.issueDownloadReceivedResponse(IssueDownload.this, true, mProcessedBytesCount);
                mListener.issueDownloadDidSucceed(IssueDownload.this);
            }
        } else {
            startDownload();
        }
    }

    /**
     * Returns the measured file length for a complete existing file, otherwise the network bytes
     * received so far, or 0 once the URLDownload has been dropped.
     */
    public long getTotalDownloadedLength() {
        if (mProcessingFoundFullFile) {
            return mProcessedBytesCount;
        }
        return mURLDownload != null ? mURLDownload.getReceivedTotalLength() : 0;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void startDownload() {
        if (mURLDownload != null) {
            // The cancelled flag is cleared only while a download object still exists to be
            // queued.
            mCancelled = false;
            mURLDownloadQueue.queueDownload(mURLDownload);
        }
    }

    /**
     * False means no file exists and nothing is scheduled; true means
     * issueDownloadDidProcessExistingFile follows on the main thread unless cancel runs first.
     */
    public boolean startProcessingExistingFile() {
        if (!mDestinationFile.exists()) {
            return false;
        }
        mFileSystemExecutor.execute(this::readAndNotifyDataForExistingFile);
        return true;
    }
}
