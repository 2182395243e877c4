/*
 * Keeps, in memory and in an "adstates.json" file under a base directory, a map from each
 * container directory path to a Properties table of ad identifier to remote URL string.
 * loadContainers must run first: it sets the base directory and takes the disk contents when they
 * can be read, and add and both remove methods throw IllegalStateException until then. Each change
 * edits the in-memory map and then queues a JSON write of a copy onto a single-thread executor, so
 * writes run one at a time in the order they were queued.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class AdDiskMapper {
    private File mBaseDirectory;
    /**
     * Keys are File.getPath() of a container directory; loadContainers replaces this map with the
     * parsed one when the file loads.
     */
    private Map<String, Properties> mContainers = new HashMap();
    /**
     * One thread, so a later save always runs after an earlier one and its file content is the one
     * left on disk.
     */
    private final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private static File getAdStateFile(File file) {
        return new File(file, "adstates.json");
    }

    private static Map<String, Properties> loadDatabase(File file) {
        Map<String, Properties> map = null;
        // A null result means the file was missing or unreadable; null is then returned so the
        // caller keeps its current map.
        JSONObject loadJsonObject = Helpers.loadJsonObject(getAdStateFile(file));
        if (loadJsonObject != null) {
            map = parseAdData(loadJsonObject);
            Log.debug("Ads loaded.");
        } else {
            Log.debug("Could not load ad state data.");
        }
        return map;
    }

    /**
     * Expects an object of objects with string values, e.g. {"dirA":{"x":"u"}} gives dirA → {x=u};
     * any other shape throws, is logged, and only the containers completed before the failure are
     * returned, because each one is put only after its inner loop ends.
     */
    private static Map<String, Properties> parseAdData(JSONObject jSONObject) {
        HashMap hashMap = new HashMap();
        try {
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                JSONObject jSONObject2 = jSONObject.getJSONObject(next);
                Properties properties = new Properties();
                Iterator<String> keys2 = jSONObject2.keys();
                while (keys2.hasNext()) {
                    String next2 = keys2.next();
                    properties.setProperty(next2, jSONObject2.getString(next2));
                }
                hashMap.put(next, properties);
            }
        } catch (Exception e) {
            Log.error("Error parsing JSON", e);
        }
        return hashMap;
    }

    /**
     * Each Properties becomes a nested object through JSONObject's Map constructor; on any error
     * it only logs, and the file is not written.
     */
    private static void saveAdData(Map<String, Properties> map, File file) {
        try {
            JSONObject jSONObject = new JSONObject();
            for (String str2 : map.keySet()) {
                Properties properties = map.get(str2);
                jSONObject.put(str2, new JSONObject(properties));
            }
            String str = jSONObject.toString();
            Helpers.saveStringToDisk(getAdStateFile(file), str);
        } catch (Exception e) {
            Log.error("Couldn't create JSON.", e);
        }
    }

    // Saves a snapshot of the containers so later changes don't race with the write
    private static void saveAdDataAsync(Map<String, Properties> map, File file, Executor executor) {
        // Only the outer map is copied; the Properties values are the same objects the mapper
        // keeps editing.
        HashMap hashMap = new HashMap(map);
        LegacyAsyncTask.voidAsyncTask(() -> {
            saveAdData(hashMap, file);
            return null;
        }, executor);
    }

    /**
     * The first ad for a directory creates its table; adding an identifier that is already present
     * replaces its URL.
     */
    public void add(Ad ad) {
        if (this.mBaseDirectory != null) {
            String path = ad.getContainerDir().getPath();
            Properties properties = this.mContainers.get(path);
            if (properties == null) {
                properties = new Properties();
                properties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
                this.mContainers.put(path, properties);
            } else {
                properties.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
            }
            saveAdDataAsync(this.mContainers, this.mBaseDirectory, this.EXECUTOR);
            return;
        }
        throw new IllegalStateException("Containers have not been loaded");
    }

    /**
     * When loading fails, the earlier map (empty at first) stays and is returned; the returned map
     * is the live one, not a copy.
     */
    public Map<String, Properties> loadContainers(File file) {
        this.mBaseDirectory = file;
        Map<String, Properties> loadDatabase = loadDatabase(file);
        if (loadDatabase != null) {
            this.mContainers = loadDatabase;
        }
        return this.mContainers;
    }

    /**
     * Drops the whole container and saves even when no entry existed for that path.
     */
    public void remove(File file) {
        if (this.mBaseDirectory != null) {
            this.mContainers.remove(file.getPath());
            saveAdDataAsync(this.mContainers, this.mBaseDirectory, this.EXECUTOR);
            return;
        }
        throw new IllegalStateException("Containers have not been loaded");
    }

    /**
     * Removes one identifier; nothing is saved when the directory has no table, but a save still
     * happens when the identifier was absent.
     */
    public void remove(String str, File file) {
        if (this.mBaseDirectory != null) {
            Properties properties = this.mContainers.get(file.getPath());
            if (properties != null) {
                properties.remove(str);
                saveAdDataAsync(this.mContainers, this.mBaseDirectory, this.EXECUTOR);
                return;
            }
            return;
        }
        throw new IllegalStateException("Containers have not been loaded");
    }
}
