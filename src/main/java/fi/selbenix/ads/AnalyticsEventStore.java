/*
 * Queues analytics events in SQLite, builds upload batches from them, and keeps the user token
 * that each event carries. Database and token access runs on the background executor. Public entry
 * points expect the main thread and deliver their callbacks through the main executor. A missing
 * token is fetched through the token downloader; when it arrives it is persisted, stamped onto
 * events stored without one, and passed to every listener waiting in mTokenListeners. Uploading is
 * a two-step exchange: getEvents returns up to 500 of the oldest events along with the highest
 * event number, and deleteEvents later removes the rows up to that number.
 */
package fi.selbenix.ads;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsEventStore implements EventStore, IAnalyticsUserTokenDownloader.TokenListener {

    /**
     * Reported when there is nothing to upload or no token; it is below every AUTOINCREMENT id, so
     * using it as the deleteEvents bound removes nothing.
     */
    static final int NO_EVENTS = -1;
    private static final String EVENT_NUMBER_KEY = "eventNumber";
    /**
     * Maximum number of rows read into one batch by createEvents.
     */
    private static final int EVENT_LIMIT = 500;

    /**
     * Not final because clearEventStore replaces it with the instance returned by
     * recreateDatabase.
     */
    private SQLiteDatabase mDatabase;
    private final AnalyticsEventDatabaseHelper mDatabaseHelper;
    /**
     * Read and written on the background executor; null until a token is loaded from the database
     * or downloaded.
     */
    private String mUserToken;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mRichieAppIdentifier;
    private final IAnalyticsUserTokenDownloader mUserTokenDownloader;
    /**
     * Callers waiting for a token download; touched on the main executor and emptied after each
     * notification, so each registered listener is called once.
     */
    private final Set<IAnalyticsUserTokenDownloader.TokenListener> mTokenListeners = new HashSet<IAnalyticsUserTokenDownloader.TokenListener>();

    private final String mClientVersionName;
    private final String mClientVersionNumber;
    private final String mClientIdentifier;

    public interface CompletionListener {
        void onComplete();
    }

    public void clearEventStore() {
        clearEventStore(null);
    }

    public void getUserToken(final IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            // The token is read on the background executor, where it is written, and the decision
            // is then made on the main executor, where the listener set lives.
            final String token = getUserToken();
            mMainExecutor.execute(() -> {
                if (token != null) {
                    tokenListener.onReceivedToken(token);
                } else {
                    mTokenListeners.add(tokenListener);
                    // The outcome of this download later reaches the listener through
                    // onReceivedToken or onFailedTokenDownload and then notifyTokenListeners.
                    mUserTokenDownloader.fetchUserToken();
                }
            });
        });
    }

    public void clearEventStore(final CompletionListener completionListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            // Clearing the token means events added afterwards store a null token, and the
            // recreated database has an empty token table; this method starts no new download.
            setUserToken(null);
            mDatabase = mDatabaseHelper.recreateDatabase(mDatabase);
            if (completionListener != null) {
                mMainExecutor.execute(completionListener::onComplete);
            }
        });
    }

    private String getUserToken() {
        Assertions.assertNotMainThread();
        return mUserToken;
    }

    public AnalyticsEventStore(
            Context context,
            final Executor mainExecutor,
            final Executor backgroundExecutor,
            final String richieAppIdentifier,
            final IAnalyticsUserTokenDownloader userTokenDownloader
    ) {
        // Opening the database can run onCreate or onUpgrade, which is disk work, so construction
        // is expected off the main thread.
        Assertions.assertNotMainThread();
        mDatabaseHelper = new AnalyticsEventDatabaseHelper(context, AnalyticsEventDatabaseHelper.getDefaultFilenameProvider(richieAppIdentifier));
        mDatabase = mDatabaseHelper.getWritableDatabase();

        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mRichieAppIdentifier = richieAppIdentifier;
        mUserTokenDownloader = userTokenDownloader;
        // Registered before the token is loaded, so a download started below reports back to this
        // store.
        mUserTokenDownloader.setTokenListener(AnalyticsEventStore.this);

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mClientIdentifier = packageInfo.packageName;
            mClientVersionName = packageInfo.versionName;
            mClientVersionNumber = "" + packageInfo.versionCode;
        } catch (Exception ignored) {
            Log.error("Could not get package information!");
            // Package info for the running app is required; if it cannot be read, construction
            // fails.
            throw new IllegalStateException(ignored);
        }

        // A token stored in an earlier run is reused, and a download is posted to the main
        // executor only when none exists.
        mUserToken = getUserTokenFromDatabase();
        if (mUserToken == null) {
            fetchUserToken();
        }
    }

    private JSONArray createEvents() {
        // Rows are ordered by _id ascending and capped at EVENT_LIMIT, so a batch holds the oldest
        // 500 queued events and its last element has the highest id.
        Cursor cursor = mDatabase.query(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, null, null, null, null, "_id", Integer.toString(EVENT_LIMIT));
        JSONArray events = new JSONArray();

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                JSONObject eventJSON = getEventFromDatabase(cursor);
                // Rows that fail JSON conversion are left out of the batch.
                if (eventJSON != null) {
                    events.put(eventJSON);
                }
                cursor.moveToNext();
            }
        }

        cursor.close();
        return events;
    }

    private void fetchUserToken() {
        mMainExecutor.execute(mUserTokenDownloader::fetchUserToken);
    }

    private JSONObject getEventFromDatabase(Cursor cursor) {
        JSONObject result = null;

        // The row id becomes the event number that getEvents reports and that deleteEvents later
        // uses as its deletion bound.
        long eventNumber = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event._ID));
        String eventName = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE));
        String parametersJSON = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS));
        String userToken = cursor.getString(cursor.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN));

        Assertions.assertTrue(eventName != null);
        // Rows stored before a token existed are expected to have been filled in by saveUserToken
        // by the time batches are built.
        Assertions.assertTrue(userToken != null);

        JSONObject eventJSON = new JSONObject();
        try {
            eventJSON.put("clientVersionName", mClientVersionName);
            eventJSON.put("clientVersionNumber", mClientVersionNumber);
            eventJSON.put("clientIdentifier", mClientIdentifier);
            eventJSON.put("clientTimeZoneOffset", getTimeZoneOffset());
            // Taken when the batch is built, unlike timestamp, which is the stored DATE value of
            // the event.
            eventJSON.put("clientUploadTimestamp", Helpers.getDateAsSeconds());
            eventJSON.put("richieAppIdentifier", mRichieAppIdentifier);
            eventJSON.put("richieUserToken", userToken);
            eventJSON.put(EVENT_NUMBER_KEY, eventNumber);
            eventJSON.put("richieSDKVersion", "202412004");
            eventJSON.put("richieSDKPlatform", "android");

            eventJSON.put("timestamp", timestamp);

            // The NAME column holds a JSON array string such as ["click"], which is sent as an
            // array of name parts.
            JSONArray names = new JSONArray(eventName);
            eventJSON.put("name", names);

            if (parametersJSON != null) {
                JSONObject parameters = new JSONObject(parametersJSON);
                eventJSON.put("parameters", parameters);
            }
            result = eventJSON;
        } catch (JSONException e) {
            // Malformed NAME or PARAMETERS text leaves result null, so createEvents skips this
            // row.
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        }

        return result;
    }

    static private int getTimeZoneOffset() {
        // Converts the zone offset at the current instant, daylight saving included, from
        // milliseconds to seconds; UTC+2 gives 7200000 ms and so 7200.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    private String getUserTokenFromDatabase() {
        String result = null;

        // Only the first row is read; saveUserToken keeps the table at one row by deleting before
        // it inserts.
        Cursor c = mDatabase.query(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null, null, null, null, null, "1");
        if (c.moveToFirst()) {
            result = c.getString(c.getColumnIndexOrThrow(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN));
        }
        c.close();

        return result;
    }

    private void notifyTokenListeners(final String token) {
        // A null token means the download failed, and each waiting listener gets exactly one of
        // the two callbacks.
        for (final IAnalyticsUserTokenDownloader.TokenListener tokenListener: mTokenListeners) {
            if (token != null) {
                tokenListener.onReceivedToken(token);
            } else {
                tokenListener.onFailedTokenDownload();
            }
        }
        mTokenListeners.clear();
    }

    public interface EventsResultListener {
        void onResult(EventsResult result);
    }

    public static class EventsResult {
        final JSONObject events;
        /**
         * The bound to pass to deleteEvents to remove this batch's rows, or NO_EVENTS when nothing
         * was collected.
         */
        final long highestEventNumber;

        public EventsResult(JSONObject events, long highestEventNumber) {
            this.events = events;
            this.highestEventNumber = highestEventNumber;
        }
    }

    private void postEventsResult(final EventsResult eventsResult, final EventsResultListener listener) {
        mMainExecutor.execute(() -> listener.onResult(eventsResult));
    }

    private void saveUserToken(String token) {
        Assertions.assertNotMainThread();
        // The first saved token wins; later tokens are ignored while one is held in memory.
        if (getUserToken() != null) {
            return;
        }

        mDatabase.beginTransaction();
        try {
            ContentValues tokenRow = new ContentValues();
            tokenRow.put(AnalyticsEventDatabaseHelper.Token.COLUMN_TOKEN, token);
            // Deleting before inserting keeps the token table at a single row.
            mDatabase.delete(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, null);
            mDatabase.insert(AnalyticsEventDatabaseHelper.Token.TABLE_NAME, null, tokenRow);

            // For all previously created events without a token, set the user token
            ContentValues contentValues = new ContentValues();
            contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, token);
            // Events recorded while no token was known get this token, so the rows carry one when
            // batches are built.
            int rows = mDatabase.update(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, contentValues, AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN + " IS NULL", null);
            Log.debug("Updated row count: " + rows);

            mDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
        } finally {
            mDatabase.endTransaction();
            // Runs in finally, so the in-memory token is set even if the transaction rolled back
            // and the database lacks it.
            setUserToken(token);
        }
    }

    private void setUserToken(String token) {
        Assertions.assertNotMainThread();
        mUserToken = token;
    }

    // region Interface implementations
    // EventStore
    @Override
    public void addEvent(final Event event) {
        // Must run off the main thread; addEventInBackground is the main-thread entry point.
        Assertions.assertNotMainThread();
        Log.debug("Event: " + event);
        ContentValues contentValues = new ContentValues();

        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_NAME, event.nameJSON);
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_PARAMETERS, event.parametersJSON);
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_DATE, event.timestamp);
        // May be null before the first token arrives; saveUserToken fills such rows in later.
        contentValues.put(AnalyticsEventDatabaseHelper.Event.COLUMN_TOKEN, getUserToken());

        long rowID = mDatabase.insert(AnalyticsEventDatabaseHelper.Event.TABLE_NAME, null, contentValues);
        // insert reports failure by returning -1 instead of throwing; the event is then not stored
        // and is only reported.
        if (rowID == -1) {
            Map<String, String> eventObject = new HashMap<String, String>();
            eventObject.put("Event", event.toString());
            RichieErrorReporting.INSTANCE.sendErrorReport("Could not add event", "Extra info", eventObject);
        }
    }

    public void addEventInBackground(final Event event) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> addEvent(event));
    }

    public void closeDatabase() {
        if (mDatabase.isOpen()) {
            mDatabase.close();
        }
    }

    public void deleteEvents(final long latestDeletedEventNumber) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            // Removes ids at or below the bound, which covers every row of the batch that reported
            // it; NO_EVENTS as the bound deletes nothing.
            int nbrOfEventsRemoved = mDatabase.delete(
                    AnalyticsEventDatabaseHelper.Event.TABLE_NAME,
                    AnalyticsEventDatabaseHelper.Event._ID + "<= ?",
                    new String[]{"" + latestDeletedEventNumber});

            Log.debug("Deleted row count: " + nbrOfEventsRemoved);
            // VACUUM rebuilds the file to reclaim the space freed by the delete.
            mDatabase.execSQL("VACUUM");
            Log.debug("Database cleanup done.");
        });
    }

    @Override
    public void execute(AsyncDatabaseRunnable runnable) {
        // mDatabase is read when the task runs, so the runnable gets whichever instance is current
        // at that moment.
        mBackgroundExecutor.execute(() -> runnable.run(mDatabase));
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public void getEvents(EventsResultListener eventsResultListener) {
        Assertions.assertMainThread();
        mBackgroundExecutor.execute(() -> {
            final String token = getUserToken();
            if (token == null) {
                // Without a token, no rows are read and the listener gets null events with
                // NO_EVENTS.
                postEventsResult(new EventsResult(null, NO_EVENTS), eventsResultListener);
                String message = "No token available when attempting to collect events.";
                RichieErrorReporting.INSTANCE.sendErrorReport(message);
                return;
            }

            JSONArray events;
            try {
                events = createEvents();
            } catch (Exception e) {
                // A failure while reading rows yields an empty batch, which is then reported with
                // NO_EVENTS.
                events = new JSONArray();
            }
            long highestEventNumber = NO_EVENTS;
            JSONObject result = new JSONObject();
            try {
                if (events.length() > 0) {
                    // Events are in ascending id order, so the last one holds the batch maximum;
                    // for ids 7, 8 and 12 it is 12.
                    highestEventNumber = events.getJSONObject(events.length()-1).getLong(EVENT_NUMBER_KEY);
                }

                result.put("events", events);
            } catch (JSONException exception) {
                Log.error(exception);
                result = null; // clear partial result, in case of errors.
                RichieErrorReporting.INSTANCE.sendErrorReport(exception);
            }

            // Delivered on the main executor; events is null when building the result object
            // failed.
            postEventsResult(new EventsResult(result, highestEventNumber), eventsResultListener);
        });
    }

    // endregion

    // region IAnalyticsUserTokenDownloader.TokenListener
    @Override
    public void onFailedTokenDownload() {
        // Moves to the main executor because mTokenListeners is accessed there.
        mMainExecutor.execute(() -> notifyTokenListeners(null));
    }

    @Override
    public void onReceivedToken(final String token) {
        mBackgroundExecutor.execute(() -> {
            // The token is persisted on the background executor first, and the listeners are then
            // notified on the main executor.
            saveUserToken(token);
            mMainExecutor.execute(() -> notifyTokenListeners(token));
        });
    }
    // endregion
}
