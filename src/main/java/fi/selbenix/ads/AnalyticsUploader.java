/*
 * Buffers analytics events and uploads them periodically as gzipped JSON to a proxy URL. start
 * builds the event store on the background executor. It then installs the store on the main
 * executor, replays token requests and events that arrived before it existed, and starts a
 * one-minute timer. Each tick reads the stored events and POSTs them, and the response code
 * decides whether that batch is deleted, kept for the next tick, or wiped together with the user
 * token. pause cancels the timer and flushes, and resume restarts the timer.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.os.Handler;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

class AnalyticsUploader implements IAnalyticsLogger
{
    /**
     * Milliseconds between uploads (60000 ms = one minute), used both for the first delay and for
     * each repeat.
     */
    private static final long UPLOAD_TIMER_INTERVAL = 60000;

    private final String mApplicationIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mAnalyticsProxyURL;
    private final IUrlDownloadQueue mUrlDownloadQueue;

    /**
     * Token listeners that asked before the event store existed; they are replayed once the store
     * is installed, and the list is then set back to null.
     */
    private List<IAnalyticsUserTokenDownloader.TokenListener> mPendingTokenListeners;
    /**
     * Events logged before the event store existed, kept in arrival order and replayed into the
     * store once it is installed.
     */
    private List<Event> mPendingEvents;
    /**
     * Stays null until the main-executor step of start runs; while it is null, events and token
     * requests are buffered and flushing throws.
     */
    private AnalyticsEventStore mEventStore;
    /**
     * Non-null only while the upload timer is scheduled, which lets startHandler skip a second
     * schedule and lets pause know there is something to cancel.
     */
    private Handler mUploadHandler;

    public AnalyticsUploader(String applicationIdentifier, IAnalyticsUserTokenDownloader tokenDownloader, Executor mainExecutor, Executor backgroundExecutor, String eventProxyURL, IUrlDownloadQueue urlDownloadQueue)
    {
        mApplicationIdentifier = applicationIdentifier;
        mUserTokenDownloader = tokenDownloader;
        mBackgroundExecutor = backgroundExecutor;
        mMainExecutor = mainExecutor;
        mAnalyticsProxyURL = eventProxyURL;
        mUrlDownloadQueue = urlDownloadQueue;
    }

    /**
     * Replays buffered events through addAnalyticsEvent, which now hands each one to the store
     * because mEventStore is set before this runs.
     */
    private void addPendingEvents()
    {
        if (mPendingEvents != null && mPendingEvents.size() > 0) {
            for (Event event : mPendingEvents) {
                addAnalyticsEvent(event);
            }
        }
        mPendingEvents = null;
    }

    /**
     * Asks the store for everything it holds; a highest event number of -1 or a null events object
     * means there is nothing to send.
     */
    private void flushEventQueue()
    {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist");
        }

        mEventStore.getEvents(new AnalyticsEventStore.EventsResultListener() {
            @Override
            public void onResult(AnalyticsEventStore.EventsResult result) {
                long highestEventNumber = result.highestEventNumber;
                if (highestEventNumber != -1 && result.events != null) {
                    sendEvents(result.events, highestEventNumber);
                } else {
                    Log.verbose("No events to send.");
                }
            }
        });
    }

    private void onEventsSent(int responseCode, long highestEventNumber, Exception exception)
    {
        if (mEventStore == null) {
            throw new IllegalStateException("Event store does not exist.");
        }

        // Groups the status by its hundreds digit, e.g. 204 gives 2, 404 gives 4 and 503 gives 5;
        // a code of 0 also falls to the default branch.
        switch (responseCode / 100) {
            case 2:
                Log.debug("Events sent successfully.");
                // Deleting up to the batch's highest event number drops what was just sent.
                mEventStore.deleteEvents(highestEventNumber);
                break;
            case 4:
                if (responseCode == 401) {
                    Log.warn("Unauthorized. Deleting all events and token.");
                    if (exception != null) {
                        RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                    } else {
                        RichieErrorReporting.INSTANCE.sendErrorReport("Unauthorized token, status " + responseCode);
                    }
                    // On 401 the whole store is cleared, and a new user token is fetched only
                    // after clearing completes.
                    mEventStore.clearEventStore(new AnalyticsEventStore.CompletionListener() {
                        @Override
                        public void onComplete() {
                            mUserTokenDownloader.fetchUserToken();
                        }
                    });
                } else {
                    Log.warn("Error sending data, status code: " + responseCode);
                    if (exception != null) {
                        RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                    } else {
                        RichieErrorReporting.INSTANCE.sendErrorReport("Error sending events, status " + responseCode);
                    }
                    // Other client errors also drop the batch, so it is not resent on the next
                    // tick.
                    mEventStore.deleteEvents(highestEventNumber);
                }
                break;
            // For 5xx and any other code the events stay in the store, so the next timer tick
            // sends them again.
            default:
                Log.warn("Server error sending data, status code: " + responseCode);
                // An exception is reported only when a positive status came back; a code of 0 or
                // less just logs the warning.
                if (exception != null && responseCode > 0) {
                    RichieErrorReporting.INSTANCE.sendErrorReport(exception);
                }
                break;
        }
    }

    /**
     * Builds a POST to the proxy URL with the events serialized as UTF-8 JSON and gzipped; an
     * invalid URL or a gzip failure returns without sending and leaves the events stored.
     */
    private void sendEvents(JSONObject events, final long highestEventNumber)
    {
        URL url = URLDownload.getUrlFromString(mAnalyticsProxyURL);
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        URLDownload download = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");

        byte[] bytes = events.toString().getBytes(Charset.forName("UTF-8"));
        byte[] gzipped = Helpers.getGzippedBytes(bytes);
        if (gzipped != null) {
            download.setBytesToUpload(gzipped);
            download.setRequestHeader("Content-Encoding", "gzip");
        } else {
            Log.error("Error gzipping events.");
            return;
        }

        download.setReadTimeout(30 * 1000);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                // Hands the status code, the batch's highest event number and any exception to
                // onEventsSent, which decides what happens to the stored events.
                onEventsSent(download.getHttpStatusCode(), highestEventNumber, exception);
            }
        });
        mUrlDownloadQueue.queueDownload(download);
    }

    /**
     * A non-null handler means the timer already runs, so calling resume again does not double the
     * upload rate.
     */
    private void startHandler()
    {
        if (mUploadHandler != null) {
            return;
        }

        // The handler is bound to the looper of the calling thread, so every tick runs on that
        // thread.
        mUploadHandler = AndroidVersionUtils.currentLooperHandler();
        mUploadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                flushEventQueue();
                // Reschedules itself after each flush, so ticks continue until pause removes the
                // callbacks.
                mUploadHandler.postDelayed(this, UPLOAD_TIMER_INTERVAL);
            }
        }, UPLOAD_TIMER_INTERVAL);
    }

    private void updatePendingTokenListeners()
    {
        if (mPendingTokenListeners != null && mPendingTokenListeners.size() > 0) {
            for (IAnalyticsUserTokenDownloader.TokenListener listener : mPendingTokenListeners) {
                getUserToken(listener);
            }
        }
        mPendingTokenListeners = null;
    }

    @Override
    public void addAnalyticsEvent(Event event)
    {
        // Before start finishes, events are held in memory; after that they are written to the
        // store in the background.
        if (mEventStore == null) {
            if (mPendingEvents == null) {
                mPendingEvents = new ArrayList<>();
            }
            mPendingEvents.add(event);
        } else {
            mEventStore.addEventInBackground(event);
        }
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener)
    {
        if (mEventStore != null) {
            mEventStore.getUserToken(listener);
        } else {
            if (mPendingTokenListeners == null) {
                mPendingTokenListeners = new ArrayList<>();
            }
            mPendingTokenListeners.add(listener);
        }
    }

    public void invalidate()
    {
        if (mEventStore != null) {
            flushEventQueue();
        }
        pause();
    }

    public void pause()
    {
        if (mUploadHandler != null) {
            // Passing null removes every pending callback and message on this handler, which
            // cancels the repeating upload.
            mUploadHandler.removeCallbacksAndMessages(null);
            mUploadHandler = null;
        }
        if (mEventStore != null) {
            flushEventQueue();
        }
    }

    public void resume()
    {
        startHandler();
    }

    /**
     * Builds the store on the background executor, then installs it and runs the replays on the
     * main executor.
     */
    public void start(final Context context)
    {
        mBackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final AnalyticsEventStore eventStore = new AnalyticsEventStore(context, mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mUserTokenDownloader);
                mMainExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The store must be assigned before the replays, because getUserToken and
                        // addAnalyticsEvent route to the store only when the field is non-null and
                        // would otherwise buffer again.
                        mEventStore = eventStore;
                        updatePendingTokenListeners();
                        addPendingEvents();
                        startHandler();
                    }
                });
            }
        });
    }
}
