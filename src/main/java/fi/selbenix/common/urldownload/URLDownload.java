/*
 * Describes one HTTP request (URL, method, headers, upload body, timeouts, optional destination
 * file) and holds the response state filled in for it: status code, headers, ETag, received bytes
 * and lengths. Code driving the transfer writes that state through the setters and
 * onProgressUpdate, and the notifyListener methods post Listener callbacks onto the callback
 * executor, dropping them if the download has been canceled by the time they run. cancel sets the
 * canceled flag, cancels the current network request and removes the download from its queue.
 * reset clears per-attempt response state so the same object can be retried, and for status 206
 * the range begin value turns partial counts into whole-file totals.
 */
package fi.selbenix.common.urldownload;

import android.util.Base64;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

public class URLDownload implements ProgressListener, Cancelable {
    /**
     * Defaults in milliseconds; hasCustomTimeout compares the current timeouts against these three
     * values.
     */
    final static int DEFAULT_CALL_TIME_OUT_IN_MS = 20000;
    final static int DEFAULT_CONNECT_TIME_OUT_IN_MS = 10000;
    final static int DEFAULT_READ_TIME_OUT_IN_MS = 10000;
    final static int DEFAULT_MAX_RETRY_COUNT = -1;

    /**
     * Logs and returns null for a malformed string instead of throwing, so callers must check for
     * null.
     */
    public static URL getUrlFromString(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.error(e);
            return null;
        }
    }

    public boolean canTryResume() {
        return mCanTryResume;
    }

    /**
     * Synchronized together with isCanceled; the early return makes repeated calls do nothing
     * until reset clears the flag. The network request may be null before one is set or after
     * reset.
     */
    public synchronized void cancel() {
        if (isCanceled()) { return; }

        mIsCanceled = true;

        if (mNetworkRequest != null) {
            mNetworkRequest.cancel();
        }

        if (mQueue != null) { mQueue.cancelDownload(this); }
    }

    public boolean checkForFullFileInNextRetry() {
        return mCheckForFullFileInNextRetry;
    }

    public boolean didTimeout() {
        return mDidTimeout;
    }

    public byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    public int getCallTimeout() {
        return mCallTimeout;
    }

    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    public String getContentType() {
        return mContentType;
    }

    public File getDestinationFile() {
        return mDestinationFile;
    }

    /**
     * When a destination file was given this throws; otherwise it never returns null, giving an
     * empty array if no bytes were stored.
     */
    public byte[] getDownloadedBytes() {
        if(mDestinationFile != null)
            throw new IllegalStateException("Downloaded bytes shouldn't be accessed when destination file has been set.");
        else
            return mDownloadedBytes != null ? mDownloadedBytes : new byte[0];
    }

    public String getEtag() {
        return mEtag;
    }

    /**
     * Returns -1 when the expected length is negative (unknown). For a 206 partial response the
     * range start is added, e.g. resuming at 4000 with 6000 bytes expected gives 10000.
     */
    public long getExpectedTotalContentLength() {
        long expectedContentLength = getExpectedContentLength();
        if (expectedContentLength < 0) {
            return -1L;
        }
        if (getHttpStatusCode() == 206) {
            return mRangeBeginValue + expectedContentLength;
        }
        return expectedContentLength;
    }

    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    public int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public Cancelable getNetworkRequest() {
        return mNetworkRequest;
    }

    public long getRangeBeginValue() {
        return mRangeBeginValue;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    public long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /**
     * Same rule as the expected total: for 206, 4000 range start plus 2500 received reports 2500 +
     * 4000 = 6500.
     */
    public long getReceivedTotalLength() {
        long current = mReceivedResponseLength;
        if (getHttpStatusCode() == 206) {
            return mRangeBeginValue + current;
        }
        return current;
    }

    /**
     * Exact, case-sensitive key lookup, unlike getResponseHeader.
     */
    public String getRequestHeader(String field) {
        return mRequestHeaders == null ? null : mRequestHeaders.get(field);
    }

    public Map<String, String> getRequestHeaders() {
        return mRequestHeaders;
    }

    public URLDownload.RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public String getResponseAsUTF8String() {
        byte[] responseBytes = getDownloadedBytes();
        return new String(responseBytes, Charset.forName("UTF-8"));
    }

    /**
     * Linear case-insensitive scan using Locale.US, skipping null keys; field must be non-null
     * once a non-null key is reached.
     */
    public String getResponseHeader(String field) {
        if (mResponseHeaders == null) return null;
        for (Map.Entry<String, String> entry : mResponseHeaders.entrySet()) {
            if (entry.getKey() == null) continue;
            if (entry.getKey().toLowerCase(Locale.US).equals(field.toLowerCase(Locale.US))) {
                return entry.getValue();
            }
        }
        return null;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public URLDownload.ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public URL getURL() {
        return mURL;
    }

    /**
     * True when any of the three timeouts differs from its default; needsCustomClient returns this
     * same result.
     */
    public boolean hasCustomTimeout() {
        return mConnectTimeout != DEFAULT_CONNECT_TIME_OUT_IN_MS ||
                mReadTimeout != DEFAULT_READ_TIME_OUT_IN_MS ||
                mCallTimeout != DEFAULT_CALL_TIME_OUT_IN_MS;
    }

    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }

    public boolean needsCustomClient() {
        return hasCustomTimeout();
    }

    /**
     * The canceled check runs when the executor runs the task, so a cancel between posting and
     * running suppresses the callback. A listener must be set before any notify call, as the
     * assertion requires.
     */
    public void notifyListenerOnDownloadComplete(boolean success, Exception e) {
        Log.verbose("notifyListenerOnDownloadComplete, success: %s", success);
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) {
                    Log.warn("download already canceled, event ignored");
                } else {
                    Assertions.assertTrue(mListener != null);
                    mListener.onCompletion(URLDownload.this, success, e);
                }
            }
        });
    }

    /**
     * Posted the same way as completion; a canceled download logs a warning and skips the
     * callback.
     */
    public void notifyListenerOnDownloadProgress() {
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) {
                    Log.warn("download canceled, event ignored");
                } else {
                    Assertions.assertTrue(mListener != null);
                    mListener.onDownloadProgress(URLDownload.this);
                }
            }
        });
    }

    /**
     * Unlike the progress and completion notifications, a canceled download is skipped here
     * without logging.
     */
    public void notifyListenerOnReceivedResponse() {
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) return;
                Assertions.assertTrue(mListener != null);
                mListener.onReceivedResponse(URLDownload.this);
            }
        });
    }

    public void notifyListenerOnStart() {
        mCallbackExecutor.execute(new Runnable() {
            public void run() {
                if (isCanceled()) return;
                Assertions.assertTrue(mListener != null);
                mListener.onStart(URLDownload.this);
            }
        });
    }

    /**
     * Always stores the latest counts, overwriting the expected length with totalBytes, but
     * notifies at most once per 100 ms of wall-clock time. The first call always notifies because
     * the stored timestamp starts at 0; updates at t, t+50 and t+120 notify at t and t+120.
     */
    public void onProgressUpdate(long bytesReceived, long totalBytes) {
        mReceivedResponseLength = bytesReceived;
        mExpectedContentLength = totalBytes;
        long timestamp = System.currentTimeMillis();
        if (timestamp - mLastProgressUpdateTimestamp > 100L) {
            notifyListenerOnDownloadProgress();
            mLastProgressUpdateTimestamp = timestamp;
        }
    }

    /**
     * All four enum constants are mapped, so the default branch is reached by none of them.
     */
    public String requestMethodString() {
        switch (mRequestMethod) {
            case GET:
                return "GET";
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            default:
                throw new IllegalStateException("Unsupported request method " + mRequestMethod);
        }
    }

    /**
     * Clears only per-attempt response state; URL, method, request headers, body, timeouts,
     * listener, queue, retry count and the resume flag are kept. The range start also returns to
     * 0, so a resumed attempt must set it again after reset.
     */
    public void reset() {
        mReceivedResponseLength = 0L;
        mHttpStatusCode = 0;
        mIsCanceled = false;
        mDownloadedBytes = null;
        mLastProgressUpdateTimestamp = 0L;
        mExpectedContentLength = 0L;
        mRangeBeginValue = 0L;
        mResponseHeaders = null;
        mDidTimeout = false;
        mEtag = null;
        mNetworkRequest = null;
        mCheckForFullFileInNextRetry = false;
    }

    /**
     * Zeroes the received count but keeps the range start, so getReceivedTotalLength for a 206
     * response then counts from the range start.
     */
    public void resetResponseLengthForResume() {
        mReceivedResponseLength = 0;
    }

    public void setBasicAuthentication(String username, String password) {
        setBasicAuthentication(username, password, Charset.forName("UTF-8"));
    }

    /**
     * Sends "Basic " plus the unwrapped Base64 of "username:password" in the given charset. If
     * either value is null it only warns, leaving any existing Authorization header in place.
     */
    public void setBasicAuthentication(String username, String password, Charset charset) {
        if ((username == null) || (password == null)) {
            Log.warn("Username or password is nil");
        } else {
            setRequestHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(charset), Base64.NO_WRAP));
        }
    }

    /**
     * No null check: a null token produces the value "Bearer null".
     */
    public void setBearerToken(String token) {
        setRequestHeader("Authorization", "Bearer " + token);
    }

    public void setBytesToUpload(byte[] bytes) {
        mBytesToUpload = bytes;
    }

    public void setCallTimeout(int timeout) {
        mCallTimeout = timeout;
    }

    public void setCanTryResume(boolean canTry) {
        mCanTryResume = canTry;
    }

    public void setCheckForFullFileInNextRetry(boolean check) {
        mCheckForFullFileInNextRetry = check;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public void setDidTimeout(boolean flag) {
        mDidTimeout = flag;
    }

    public void setDownloadedBytes(byte[] downloadedBytes) {
        mDownloadedBytes = downloadedBytes;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public void setExpectedContentLength(long expectedLength) {
        mExpectedContentLength = expectedLength;
    }

    public void setHttpStatusCode(int statusCode) {
        mHttpStatusCode = statusCode;
    }

    public void setListener(URLDownload.Listener listener) {
        mListener = listener;
    }

    public void setMaxRetryCount(int count) {
        mMaxRetryCount = count;
    }

    public void setNetworkRequest(Cancelable networkRequest) {
        mNetworkRequest = networkRequest;
    }

    public void setQueue(URLDownloadQueue queue) {
        mQueue = queue;
    }

    public void setRangeBeginValue(long beginValue) {
        mRangeBeginValue = beginValue;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    /**
     * Creates the map on first use; a null value removes the header, and a repeated field replaces
     * its earlier value.
     */
    public void setRequestHeader(String field, String value) {
        if(mRequestHeaders == null) { mRequestHeaders = new HashMap<>(); }
        if(value != null) {
            mRequestHeaders.put(field, value);
        } else {
            mRequestHeaders.remove(field);
        }
    }

    public void setRequestMethod(URLDownload.RequestMethod method) {
        mRequestMethod = method;
    }

    public void setResponseHeaders(Map<String, String> headers) {
        mResponseHeaders = headers;
    }

    public void setResponseInterceptor(URLDownload.ResponseInterceptor interceptor) {
        mResponseInterceptor = interceptor;
    }

    /**
     * Uses Object's hashCode via super so the text identifies this instance and its URL.
     */
    public String toString() {
        return URLDownload.class.getSimpleName() + '@' + Integer.toHexString(super.hashCode()) + '{' + "mURL=" + mURL + '}';
    }

    public interface ResponseInterceptor {
        /**
         * @param httpStatusCode The status code we parsed.
         * @param requestMethod the request method
         * @param headers The response headers we parsed.
         * @return true if we should attempt to download a body.
         */
        boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod, Map<String, String> headers);
    }

    public enum RequestMethod{
        GET,
        POST,
        DELETE,
        PUT;

        /**
         * Case-insensitive match using Locale.ROOT; unknown names throw IllegalArgumentException
         * and a null argument throws NullPointerException.
         */
        public static RequestMethod fromString(String requestMethod) throws IllegalArgumentException {
            String method = requestMethod.toLowerCase(Locale.ROOT);
            switch (method) {
                case "get":
                    return GET;
                case "post":
                    return POST;
                case "put":
                    return PUT;
                case "delete":
                    return DELETE;
                default:
                    throw new IllegalArgumentException("Unknown method: " + requestMethod);
            }
        }
    }

    /**
     * All callbacks have empty bodies, so subclasses override only the events they need.
     */
    public abstract static class Listener {
        public void onCompletion(URLDownload download, boolean success, Exception e) {
        }

        public void onDownloadProgress(URLDownload download) {
        }

        public void onReceivedResponse(URLDownload download) {
        }

        public void onStart(URLDownload download) {
        }
    }

    /**
     * Both short constructors deliver listener callbacks on UiThreadExecutor.INSTANCE.
     */
    public URLDownload(URL url) {
        this(url, null, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(URL url, File destinationFile) {
        this(url, destinationFile, UiThreadExecutor.INSTANCE);
    }

    public URLDownload(URL mURL, File destinationFile, Executor listenerExecutor) {
        this.mExpectedContentLength = 0;
        this.mReceivedResponseLength = 0;
        this.mReadTimeout = DEFAULT_READ_TIME_OUT_IN_MS;
        this.mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
        this.mConnectTimeout = DEFAULT_CONNECT_TIME_OUT_IN_MS;
        this.mCallTimeout = DEFAULT_CALL_TIME_OUT_IN_MS;
        this.mLastProgressUpdateTimestamp = 0;
        this.mURL = mURL;
        this.mCallbackExecutor = listenerExecutor;
        this.mRequestMethod = URLDownload.RequestMethod.GET;
        this.mCanTryResume = true;
        mDestinationFile = destinationFile;
        // Default rule: GET reads a body only for 200 or 206, while other methods read it for any
        // 2xx; a GET answered with 204 skips the body, a DELETE answered with 204 reads it.
        mResponseInterceptor = new URLDownload.ResponseInterceptor() {
            public boolean shouldDownloadBody(int httpStatusCode, RequestMethod requestMethod, Map<String, String> headers) {
                switch (requestMethod) {
                    case GET:
                        return httpStatusCode == 200 || httpStatusCode == 206;
                    default:
                        return httpStatusCode / 100 == 2;
                }
            }
        };
    }

    /**
     * Raw value set by setExpectedContentLength or onProgressUpdate; negative means unknown to
     * getExpectedTotalContentLength.
     */
    private long getExpectedContentLength() {
        return this.mExpectedContentLength;
    }

    /**
     * Upload size in bytes, 0 when no upload body is set.
     */
    private long getNumBytesToSend() {
        return this.mBytesToUpload != null ? (long)this.mBytesToUpload.length : 0L;
    }

    private boolean mCanTryResume;
    private byte[] mBytesToUpload;
    private Cancelable mNetworkRequest;
    private String mContentType;
    private int mReadTimeout;
    private int mMaxRetryCount;
    private int mConnectTimeout;
    private int mCallTimeout;
    private Listener mListener;
    /**
     * Byte offset of a resumed request, added to counts only when the status is 206.
     */
    private long mRangeBeginValue;
    private boolean mCheckForFullFileInNextRetry;
    private int mHttpStatusCode;
    private long mReceivedResponseLength;
    private final URL mURL;
    private RequestMethod mRequestMethod;
    private URLDownloadQueue mQueue;
    private long mExpectedContentLength;
    private byte[] mDownloadedBytes;
    /**
     * Wall-clock milliseconds of the last posted progress notification, used for the 100 ms
     * throttle.
     */
    private long mLastProgressUpdateTimestamp;
    /**
     * Read and set under this object's lock by isCanceled and cancel.
     */
    private boolean mIsCanceled;
    private Map<String, String> mRequestHeaders;
    private Map<String, String> mResponseHeaders;
    private String mEtag;
    private boolean mDidTimeout;
    private final File mDestinationFile;
    private URLDownload.ResponseInterceptor mResponseInterceptor;
    /**
     * Executor on which every Listener callback runs.
     */
    private final Executor mCallbackExecutor;
}
