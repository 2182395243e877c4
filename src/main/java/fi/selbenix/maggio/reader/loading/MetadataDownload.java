/*
 * Downloads an issue's metadata into memory through a shared download queue, checks the HTTP
 * status, then on a background executor optionally transforms the bytes, checks their length and
 * parses them into an Issue. The parse outcome is posted to the main looper and reported to the
 * single listener. Callers must set the listener before startDownload. cancel() sets a flag that
 * is checked before each listener notification, and a cancelled instance cannot be started again.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
    private IUrlDownloadQueue mURLDownloadQueue;
    private URLDownload mURLDownload;
    private Listener mListener;
    private boolean mCancelled;
    /**
     * Minimum byte count the processed data must reach before parsing; zero or a negative value
     * disables the check.
     */
    private long mRequiredContentLength;

    /**
     * Executor intended for background handling of received download data.
     */
    private Executor mBackgroundExecutor;

    public MetadataDownload(IUrlDownloadQueue urlDownloadQueue, Executor backgroundExecutor) {
        mURLDownloadQueue = urlDownloadQueue;
        mBackgroundExecutor = backgroundExecutor;
    }
    /**
     * Repeated calls do nothing. It aborts the underlying download and drops the reference, and
     * since startDownload asserts the flag is clear, a cancelled instance is finished for good.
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

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Preconditions: not cancelled and a listener already set. The download's listener is attached
     * before the download is queued, so no start or progress event can arrive without a handler.
     */
    public void startDownload(URL url, long requiredContentLength) {
        Assertions.assertTrue(!mCancelled);
        Assertions.assertTrue(mListener != null);

        mRequiredContentLength = requiredContentLength;

        mURLDownload = mURLDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        mURLDownload.setListener(new URLDownload.Listener() {

            @Override
            public void onStart(URLDownload download) {
                if (mCancelled) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                mListener.metadataDownloadDidStart(MetadataDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                if (mCancelled) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                mListener.metadataDownloadProgressed(MetadataDownload.this,
                        download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                if (mCancelled) {
                    return;
                }

                if (mListener == null) {
                    return;
                }

                if ( ! success) {
                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception("Download was not successful."));
                    return;
                }

                // Only 200 and 206 (partial content) count as success; a 404, for example, is
                // logged and reported with the URL and code in the message, and no parsing is
                // attempted.
                int statusCode = mURLDownload.getHttpStatusCode();

                if (statusCode != 200 && statusCode != 206) {
                    String errorMessage = String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), statusCode);
                    Log.error(errorMessage);
                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, new Exception(errorMessage));
                    return;
                }

                final byte[] downloadedBytes = download.getDownloadedBytes();

                // The processor is fetched on the completion callback's thread before the
                // hand-off; a null processor means the raw downloaded bytes are parsed as they
                // are.
                final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

                // Processing and XML parsing run on the background executor so the completion
                // callback returns without doing that work.
                mBackgroundExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        final byte[] bytes;

                        if (dataProcessor != null) {
                            bytes = dataProcessor.processOnlyChunk(downloadedBytes);
                        } else {
                            bytes = downloadedBytes;
                        }

                        Issue issue = null;
                        Exception issueParseException = null;

                        // With a required length of 5000, processed data of 4800 bytes fails here
                        // and is never parsed, while 5200 bytes passes; a required length of 0
                        // skips the check.
                        if (mRequiredContentLength > 0 && bytes.length < mRequiredContentLength) {
                            issueParseException = new Exception(
                                    "Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + bytes.length);
                        } else {
                            IssueXMLParser issueXMLParser = new IssueXMLParser();

                            try {
                                issue = issueXMLParser.parse(new ByteArrayInputStream(bytes));

                            } catch (XMLParsingException e) {
                                Log.error("error parsing xml", e);
                                issueParseException = new Exception("XML parsing error", e);
                            }
                        }

                        // Copied into final locals so the main-thread runnable can capture them.
                        final Issue finishedIssue = issue;
                        final Exception finishedIssueParseException = issueParseException;

                        // Posting through a main-looper Handler delivers the parse result on the
                        // main thread, whichever executor thread did the work.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again because cancel() may have run while the background
                                // work was in progress.
                                if (mCancelled) {
                                    return;
                                }

                                // Success needs both a parsed Issue and no recorded error;
                                // otherwise the length-mismatch or parse exception built above is
                                // passed on.
                                if (finishedIssue != null && finishedIssueParseException == null) {
                                    // The processed bytes are handed over, not the raw download,
                                    // matching the xmlData contract.
                                    mListener.metadataDownloadDidSucceed(MetadataDownload.this, bytes, finishedIssue);
                                } else {
                                    mListener.metadataDownloadDidFailWithError(MetadataDownload.this, finishedIssueParseException);
                                }
                            }
                        });
                    }
                });
            }
        });

        // Queued last, after the listener is in place and the required length is stored for the
        // background check.
        mURLDownloadQueue.queueDownload(mURLDownload);
    }

    /**
     * Start, progress and HTTP-level failures are reported from the download callbacks, while
     * parse success and parse failures arrive through the main looper.
     */
    public interface Listener {
        /**
         * Notifies download start.
         **/
        void metadataDownloadDidStart(MetadataDownload download);

        /**
         * Notifies download progress.
         * @param contentLength Expected total content length of the resource being downloaded.
         **/
        void metadataDownloadProgressed(MetadataDownload download, long position, long contentLength);

        /**
         * Notifies download success.
         * @param xmlData Byte buffer containing the processed XML data.
         * @param issue Issue parsed from the XML.
         **/
        void metadataDownloadDidSucceed(MetadataDownload download, byte[] xmlData, Issue issue);

        /**
         * Notifies metadata parsing or download failure.
         * @param error Error in case of download failure or parse failure.
         **/
        void metadataDownloadDidFailWithError(MetadataDownload download, Exception error);

        /**
         * Processor applied to the downloaded data, or null if no processing is needed.
         */
        DataProcessor metadataDownloadDataProcessor(MetadataDownload download);
    }
}
