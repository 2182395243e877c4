/*
 * A string key-value store with expiry per entry, held in memory and copied to a JSON file. The
 * constructor loads the file, drops entries that fail to parse or have already expired, and fills
 * the map. Each later change rebuilds the whole JSON object on the calling thread and gives the
 * file write to the executor. An entry expires when the injected Clock's time passes its creation
 * time plus its max age, and get removes expired entries when it reads them.
 */
package fi.selbenix.common;

import fi.selbenix.common.interfaces.Clock;
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyValueStore implements ReadWriteKeyValueStore {
    /**
     * Six 30-day months, 15,552,000,000 ms; the default lifetime, also given to entries read from
     * the older format.
     */
    private static final long SIX_MONTHS_MILLISECONDS = 1000L * 60L * 60L * 24L * 30L * 6L;
    private final Map<String, Entry> mEntries = new HashMap<>();
    private final Executor mExecutor;
    private final File mEntriesFile;
    private final Clock mClock;

    /**
     * An immutable stored value with its creation time and max age in milliseconds, kept in JSON
     * as an object with value, creation_date and max_age keys.
     */
    public static class Entry {
        static final String VALUE_KEY = "value";
        static final String CREATION_DATE_KEY = "creation_date";
        static final String MAX_AGE_KEY = "max_age";
        private final Date mCreationDate;
        private final String mValue;
        private final long mMaxAge;

        public Entry(String value, Date creationDate, long maxAge) {
            mValue = value;
            mCreationDate = creationDate;
            mMaxAge = maxAge;
        }

        public Entry(JSONObject jsonObject) throws JSONException {
            mValue = jsonObject.getString(VALUE_KEY);
            // Entries stored with a "date" key instead of creation_date carry no max age, so they
            // get the six-month default.
            if (jsonObject.has("date")) {
                mCreationDate = new Date(jsonObject.getLong("date"));
                mMaxAge = SIX_MONTHS_MILLISECONDS;
            } else {
                mCreationDate = new Date(jsonObject.getLong(CREATION_DATE_KEY));
                mMaxAge = jsonObject.getLong(MAX_AGE_KEY);
            }
        }

        public Date getCreationDate() {
            return mCreationDate;
        }

        /**
         * Always writes the creation_date form, so an entry read in the older form is rewritten in
         * the new form at the next save. Returns null if building the JSON fails.
         */
        public JSONObject getJsonObject() {
            try {
                JSONObject json = new JSONObject();
                json.put(VALUE_KEY, mValue);
                json.put(CREATION_DATE_KEY, mCreationDate.getTime());
                json.put(MAX_AGE_KEY, mMaxAge);
                return json;
            } catch (JSONException e) {
                Log.error(e);
                return null;
            }
        }

        public long getMaxAge() {
            return mMaxAge;
        }

        public String getValue() {
            return mValue;
        }
    }

    public KeyValueStore(File entriesFile, Executor executor, Clock clock) {
        mEntriesFile = entriesFile;
        mExecutor = executor;
        mClock = clock;
        readPersistedValues();
    }

    /**
     * Builds a new map instead of removing entries from the one being iterated.
     */
    private Map<String, Entry> getPrunedEntries(Map<String, Entry> entries) {
        Map<String, Entry> result = new HashMap<>();
        for (String key : entries.keySet()) {
            Entry value = entries.get(key);
            if (isEntryValid(value)) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * All or nothing: a single entry that is not an object or lacks a required field empties the
     * whole result, so the store starts empty.
     */
    private static Map<String, Entry> getValidatedEntries(JSONObject jsonObject) {
        Map<String, Entry> result = new HashMap<>();
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String key = it.next();
            try {
                JSONObject entryJson = jsonObject.getJSONObject(key);
                Entry entry = new Entry(entryJson);
                result.put(key, entry);
            } catch (JSONException e) {
                Log.error(e);
                result.clear();
                return result;
            }
        }
        return result;
    }

    private boolean isEntryValid(Entry entry) {
        long age = mClock.getCurrentDate().getTime() - entry.getCreationDate().getTime();
        // The boundary is inclusive: an entry whose age equals its max age is still valid. A
        // creation date in the future gives a negative age and also counts as valid.
        return age <= entry.getMaxAge();
    }

    private void persistValues() {
        JSONObject jsonObject = new JSONObject();
        for (String key : mEntries.keySet()) {
            Entry value = mEntries.get(key);
            try {
                jsonObject.put(key, value.getJsonObject());
            } catch (JSONException e) {
                Log.error(e);
                return;
            }
        }
        // The lambda captures the JSON built above, so the write reflects the map at call time
        // even if the map changes before the executor runs it.
        mExecutor.execute(() -> Helpers.saveStringToDisk(mEntriesFile, jsonObject.toString()));
    }

    private void readPersistedValues() {
        // If loadJsonObject returns null, the store stays empty.
        JSONObject jsonObject = Helpers.loadJsonObject(mEntriesFile);
        if (jsonObject == null) {
            return;
        }
        Map<String, Entry> validatedEntries = getValidatedEntries(jsonObject);
        Map<String, Entry> entries = getPrunedEntries(validatedEntries);
        mEntries.clear();
        mEntries.putAll(entries);
    }

    public void clear() {
        mEntries.clear();
        persistValues();
    }

    @Override
    public String get(String key) {
        Entry item = mEntries.get(key);
        if (item == null) {
            return null;
        } else if (!isEntryValid(item)) {
            mEntries.remove(key);
            persistValues();
            return null;
        } else {
            return item.getValue();
        }
    }

    @Override
    public void set(String key, String value) {
        set(key, value, SIX_MONTHS_MILLISECONDS / 1000.0);
    }

    @Override
    public void set(String key, String value, double persistTime) {
        if (value != null) {
            // Seconds to milliseconds, cut off toward zero: 1.5 gives 1500 and 0.0005 gives 0.
            long persistenceTimeMs = (long)(persistTime * 1000);
            Entry item = new Entry(value, mClock.getCurrentDate(), persistenceTimeMs);
            mEntries.put(key, item);
        } else {
            mEntries.remove(key);
        }
        persistValues();
    }
}
