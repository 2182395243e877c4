/*
 * Replacement for Cronet's Java provider (org.chromium.net.impl.JavaCronetProvider), which
 * common/urldownload/CronetFactory.kt falls back to when the Play Services Cronet is not there; cronet-api is
 * served, its implementations are not. The engine it builds carries out each UrlRequest with
 * java.net.HttpURLConnection on a thread of its own and calls the request's callback on the executor given, as
 * Cronet does: onRedirectReceived / onResponseStarted, then one onReadCompleted per read(), then onSucceeded, or
 * onFailed / onCanceled. Only the members the code reaches do work: public key pins, QUIC, the HTTP cache and net
 * logs are accepted and not applied.
 */
package org.chromium.net.impl;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.chromium.net.BidirectionalStream;
import org.chromium.net.CallbackException;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.NetworkException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class JavaCronetProvider extends CronetProvider {
    private static final String VERSION = "113.5672.61";

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static final class EngineBuilder extends ICronetEngineBuilder {
        private String userAgent;

        @Override
        public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
            return this;
        }

        @Override
        public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttp2(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableQuic(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder enableSdch(boolean value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setStoragePath(String value) {
            return this;
        }

        @Override
        public ICronetEngineBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public String getDefaultUserAgent() {
            // This is fixed text here, whereas Cronet's own builder derives the default user agent
            // from the application's package name and version.
            return "Cronet/" + VERSION + " (JavaCronetProvider stand-in)";
        }

        @Override
        public ExperimentalCronetEngine build() {
            return new Engine(userAgent != null ? userAgent : getDefaultUserAgent());
        }
    }

    static final class Engine extends ExperimentalCronetEngine {
        private final String userAgent;
        private final ExecutorService network = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "JavaCronetProvider");
            thread.setDaemon(true);
            return thread;
        });

        Engine(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(this, url, callback, executor);
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }

        @Override
        public void shutdown() {
            network.shutdown();
        }

        @Override
        public String getVersionString() {
            return "Cronet/" + VERSION;
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("Bidirectional streams are not supported");
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException("URLStreamHandlerFactory is not supported");
        }

        @Override
        public void startNetLogToFile(String fileName, boolean logAll) {
        }

        @Override
        public void stopNetLog() {
        }

        @Override
        public byte[] getGlobalMetricsDeltas() {
            return new byte[0];
        }
    }

    static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final Engine engine;
        private final String url;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String method;
        private UploadDataProvider uploadDataProvider;
        private Executor uploadExecutor;

        RequestBuilder(Engine engine, String url, UrlRequest.Callback callback, Executor executor) {
            this.engine = engine;
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
            // Every header is kept and sent as given, Accept-Encoding included. Cronet's builder
            // ignores an Accept-Encoding header, since it sets that header itself, and throws
            // NullPointerException for a null name or value.
            headers.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder disableCache() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setPriority(int priority) {
            return this;
        }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            this.uploadDataProvider = provider;
            this.uploadExecutor = executor;
            return this;
        }

        /**
         * Ignored, and this stub never checks whether an executor runs callbacks inline. Unless
         * this was called, Cronet fails a request whose executor runs a callback inline with
         * InlineExecutionProhibitedException.
         */
        @Override
        public ExperimentalUrlRequest.Builder allowDirectExecutor() {
            return this;
        }

        @Override
        public ExperimentalUrlRequest build() {
            String requestMethod = method != null ? method : (uploadDataProvider != null ? "POST" : "GET");
            return new Request(this, requestMethod);
        }
    }

    static final class Request extends ExperimentalUrlRequest {
        private final RequestBuilder spec;
        private final String method;
        private final List<String> urlChain = new ArrayList<>();
        private HttpURLConnection connection;
        private InputStream body;
        private ResponseInfo info;
        private boolean started;
        private boolean done;

        Request(RequestBuilder spec, String method) {
            this.spec = spec;
            this.method = method;
        }

        @Override
        public synchronized void start() {
            if (started) {
                throw new IllegalStateException("Request is already started.");
            }
            started = true;
            // Cronet's start() throws IllegalArgumentException when upload data is set without a
            // Content-Type header; this stub sends the body without that check.
            connect(spec.url);
        }

        @Override
        public void followRedirect() {
            String location;
            synchronized (this) {
                location = info != null ? info.newLocation : null;
                if (location == null) {
                    throw new IllegalStateException("No redirect to follow.");
                }
            }
            connect(location);
        }

        @Override
        public void read(ByteBuffer buffer) {
            spec.engine.network.execute(() -> {
                InputStream in;
                synchronized (this) {
                    if (done) return;
                    in = body;
                }
                try {
                    // A full buffer is not rejected here: the zero-length read adds nothing and
                    // still reports onReadCompleted. Cronet throws IllegalArgumentException for a
                    // buffer with no space remaining.
                    byte[] chunk = new byte[buffer.remaining()];
                    int count = in.read(chunk);
                    if (count < 0) {
                        in.close();
                        finish(() -> spec.callback.onSucceeded(this, info));
                    } else {
                        buffer.put(chunk, 0, count);
                        callback(() -> spec.callback.onReadCompleted(this, info, buffer));
                    }
                } catch (IOException e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            HttpURLConnection current;
            synchronized (this) {
                if (done || !started) return;
                done = true;
                current = connection;
            }
            spec.executor.execute(() -> spec.callback.onCanceled(this, info));
            if (current != null) {
                spec.engine.network.execute(current::disconnect);
            }
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            int status;
            synchronized (this) {
                status = done ? Status.INVALID : (body != null ? Status.READING_RESPONSE : Status.WAITING_FOR_RESPONSE);
            }
            spec.executor.execute(() -> listener.onStatus(status));
        }

        private void connect(String url) {
            spec.engine.network.execute(() -> {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    synchronized (this) {
                        if (done) return;
                        if (connection != null) {
                            connection.disconnect();
                        }
                        connection = conn;
                        urlChain.add(url);
                    }
                    conn.setInstanceFollowRedirects(false);
                    conn.setRequestMethod(method);
                    boolean hasUserAgent = false;
                    for (Map.Entry<String, String> header : spec.headers) {
                        conn.addRequestProperty(header.getKey(), header.getValue());
                        hasUserAgent |= header.getKey().equalsIgnoreCase("User-Agent");
                    }
                    if (!hasUserAgent) {
                        conn.setRequestProperty("User-Agent", spec.engine.userAgent);
                    }
                    if (spec.uploadDataProvider != null) {
                        upload(conn);
                    }
                    int status = conn.getResponseCode();
                    ResponseInfo response = new ResponseInfo(url, new ArrayList<>(urlChain), status,
                            conn.getResponseMessage(), headers(conn), conn.getHeaderField("Location"));
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    synchronized (this) {
                        info = response;
                        body = in != null ? in : new java.io.ByteArrayInputStream(new byte[0]);
                    }
                    if (status >= 300 && status < 400 && response.newLocation != null) {
                        String location = new URL(new URL(url), response.newLocation).toString();
                        synchronized (this) {
                            info.newLocation = location;
                        }
                        callback(() -> spec.callback.onRedirectReceived(this, response, location));
                    } else {
                        callback(() -> spec.callback.onResponseStarted(this, response));
                    }
                } catch (IOException e) {
                    fail(e);
                }
            });
        }

        /** Sends the upload data, reading it from the provider on its executor as Cronet does. */
        private void upload(HttpURLConnection conn) throws IOException {
            UploadDataProvider provider = spec.uploadDataProvider;
            long length = provider.getLength();
            conn.setDoOutput(true);
            if (length >= 0) {
                conn.setFixedLengthStreamingMode(length);
            } else {
                conn.setChunkedStreamingMode(0);
            }
            BlockingQueue<Object> results = new LinkedBlockingQueue<>();
            UploadDataSink sink = new UploadDataSink() {
                @Override
                public void onReadSucceeded(boolean finalChunk) {
                    results.add(finalChunk);
                }

                @Override
                public void onReadError(Exception exception) {
                    results.add(exception);
                }

                @Override
                public void onRewindSucceeded() {
                    results.add(Boolean.FALSE);
                }

                @Override
                public void onRewindError(Exception exception) {
                    results.add(exception);
                }
            };
            ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);
            long sent = 0;
            try (OutputStream out = conn.getOutputStream()) {
                while (length < 0 || sent < length) {
                    buffer.clear();
                    spec.uploadExecutor.execute(() -> {
                        try {
                            provider.read(sink, buffer);
                        } catch (Exception e) {
                            sink.onReadError(e);
                        }
                    });
                    Object result = results.take();
                    if (result instanceof Exception) {
                        throw new IOException("Upload data provider failed", (Exception) result);
                    }
                    out.write(buffer.array(), buffer.arrayOffset(), buffer.position());
                    sent += buffer.position();
                    if (Boolean.TRUE.equals(result)) {
                        break;
                    }
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                provider.close();
            }
        }

        private static List<Map.Entry<String, String>> headers(HttpURLConnection conn) {
            List<Map.Entry<String, String>> headers = new ArrayList<>();
            for (int i = 0; ; i++) {
                String value = conn.getHeaderField(i);
                if (value == null) break;
                String key = conn.getHeaderFieldKey(i);
                if (key != null) {
                    headers.add(new AbstractMap.SimpleImmutableEntry<>(key, value));
                }
            }
            return headers;
        }

        private interface Call {
            void run() throws Exception;
        }

        /** Calls back on the request's executor; an exception thrown by the callback fails the request. */
        private void callback(Call call) {
            spec.executor.execute(() -> {
                synchronized (this) {
                    if (done) return;
                }
                try {
                    call.run();
                } catch (Exception e) {
                    finish(() -> spec.callback.onFailed(this, info, new CallbackExceptionImpl(e)));
                }
            });
        }

        /** Ends the request and makes its last callback, unless it was already ended. */
        private void finish(Runnable last) {
            synchronized (this) {
                if (done) return;
                done = true;
            }
            if (connection != null) {
                connection.disconnect();
            }
            spec.executor.execute(last);
        }

        private void fail(IOException e) {
            finish(() -> spec.callback.onFailed(this, info, new NetworkExceptionImpl(e)));
        }
    }

    static final class ResponseInfo extends UrlResponseInfo {
        private final String url;
        private final List<String> urlChain;
        private final int statusCode;
        private final String statusText;
        private final List<Map.Entry<String, String>> headers;
        String newLocation;

        ResponseInfo(String url, List<String> urlChain, int statusCode, String statusText,
                     List<Map.Entry<String, String>> headers, String newLocation) {
            this.url = url;
            this.urlChain = Collections.unmodifiableList(urlChain);
            this.statusCode = statusCode;
            this.statusText = statusText != null ? statusText : "";
            this.headers = Collections.unmodifiableList(headers);
            this.newLocation = newLocation;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public List<String> getUrlChain() {
            return urlChain;
        }

        @Override
        public int getHttpStatusCode() {
            return statusCode;
        }

        @Override
        public String getHttpStatusText() {
            return statusText;
        }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            return headers;
        }

        @Override
        public Map<String, List<String>> getAllHeaders() {
            Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> header : headers) {
                map.computeIfAbsent(header.getKey(), key -> new ArrayList<>()).add(header.getValue());
            }
            return Collections.unmodifiableMap(map);
        }

        @Override
        public boolean wasCached() {
            return false;
        }

        @Override
        public String getNegotiatedProtocol() {
            return "http/1.1";
        }

        @Override
        public String getProxyServer() {
            return null;
        }

        @Override
        public long getReceivedByteCount() {
            // Always 0 here, whereas Cronet reports the number of bytes received for the request.
            return 0;
        }

        @Override
        public String toString() {
            return "UrlResponseInfo{" + url + ", " + statusCode + " " + statusText + "}";
        }
    }

    static final class NetworkExceptionImpl extends NetworkException {
        private final int errorCode;

        NetworkExceptionImpl(IOException cause) {
            super("Exception in HttpURLConnection request: " + cause, cause);
            if (cause instanceof UnknownHostException) {
                errorCode = ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (cause instanceof ConnectException) {
                errorCode = ERROR_CONNECTION_REFUSED;
            } else if (cause instanceof NoRouteToHostException) {
                errorCode = ERROR_ADDRESS_UNREACHABLE;
            } else if (cause instanceof SocketTimeoutException) {
                errorCode = ERROR_TIMED_OUT;
            } else {
                errorCode = ERROR_OTHER;
            }
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public int getCronetInternalErrorCode() {
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            // The constructor sets only one of five codes, and neither of the codes tested here is
            // among them, so this always gives false. Cronet also counts a timed-out error as
            // immediately retryable.
            return errorCode == ERROR_NETWORK_CHANGED || errorCode == ERROR_CONNECTION_RESET;
        }
    }

    static final class CallbackExceptionImpl extends CallbackException {
        CallbackExceptionImpl(Exception cause) {
            super("Exception received from UrlRequest.Callback", cause);
        }
    }
}
