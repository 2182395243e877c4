/*
 * Indexes the files of registered manifests by hash id, mapping each id to the absolute paths
 * where a copy may live. Persistent registrations map a manifest path to its content directory.
 * They are saved through the DataStore as a serialized list of manifest and content-dir bookmark
 * pairs built by RelativePathFactory. The constructor reloads them, rebuilding the index, and
 * rewrites the store when stale entries are dropped. Ephemeral manifests only feed the index.
 */
package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.files.DataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ManifestRegistry implements HashIdPathProvider {
    /**
     * Manifest path to content directory path; only these pairs are persisted.
     */
    private final HashMap<String, String>                 mRegisteredManifests = new HashMap<>();
    /**
     * Hash id to absolute file paths; entries are added but never removed.
     */
    private final HashMap<String, HashSet<String>>        mHashIds             = new HashMap<>();
    private final RelativePathFactory                     mRelativePathFactory;
    private final DataStore                               mRegistryFile;

    public ManifestRegistry(@NonNull DataStore dataStore, @NonNull RelativePathFactory relativePathFactory) {
        mRegistryFile = dataStore;
        mRelativePathFactory = relativePathFactory;
        loadRegistry();
    }

    /**
     * Returns true if at least one file path was new to the index, and false if every path was
     * already present or the manifest has no files. Example: basePath /data/c and relative path
     * img/a.png give /data/c/img/a.png under that file's hash id.
     */
    private synchronized boolean addFilesFromManifest(@NonNull Manifest manifest, String basePath) {
        boolean miss = false;
        for (ManifestFile file : manifest.getFiles()) {
            HashSet<String> entries = mHashIds.get(file.getHashId());
            if (entries == null) {
                entries = new HashSet<>();
                mHashIds.put(file.getHashId(), entries);
            }
            String path = new File(basePath, file.getRelativePath()).getAbsolutePath();
            if (miss || !entries.contains(path)) {
                miss = true;
            }
            entries.add(path);
        }
        return miss;
    }

    private boolean addFilesFromManifestPath(String manifestPath, String contentDir) {
        Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
        if (manifest == null) {
            return false;
        }
        return addFilesFromManifest(manifest, contentDir);
    }

    /**
     * Turns an absolute path into the map form stored in the registry, or returns null when
     * RelativePathFactory cannot express it.
     */
    @Nullable private HashMap<String, String> bookmarkFromPath(@NonNull String path) {
        RelativePath relativePath = mRelativePathFactory.relativePath(path);
        if (relativePath == null) {
            Log.error("Creating bookmark from path failed: " + path);
            return null;
        }
        return relativePath.dictionaryRepresentation();
    }

    private synchronized void loadRegistry() {
        byte[] registryData = mRegistryFile.read();
        if (registryData == null) {
            Log.debug("Reading persisted registry failed.");
            return;
        }

        // Expected shape: a list of two-element lists, manifest bookmark then content dir
        // bookmark, matching what persistRegistry writes.
        List<List<HashMap<String, String>>> persistedRegistry =
            (List<List<HashMap<String, String>>>) Helpers.deserialize(registryData);
        if (persistedRegistry == null) {
            Log.error("Deserializing persisted registry data failed.");
            return;
        }
        boolean needsPersisting = false;
        for (List<HashMap<String, String>> persisted : persistedRegistry) {
            // A malformed entry aborts the load: entries already processed stay registered, later
            // ones are skipped, and nothing is re-persisted.
            if (persisted == null || persisted.size() != 2) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            HashMap<String, String> persistedManifest = persisted.get(0);
            if (persistedManifest == null) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            HashMap<String, String> persistedContentDir = persisted.get(1);
            if (persistedContentDir == null) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            String manifestPath = pathFromBookmark(persistedManifest);
            if (manifestPath == null) {
                Log.info("Cannot parse path from bookmark data: " + persistedManifest);
                // Unresolvable bookmarks are skipped without setting needsPersisting, so they stay
                // in the store unless another entry triggers a rewrite.
                continue;
            }
            String contentDirPath = pathFromBookmark(persistedContentDir);
            if (contentDirPath == null) {
                Log.info("Cannot parse path from bookmark data: " + persistedContentDir);
                continue;
            }

            File manifestFile = new File(manifestPath);
            if (!manifestFile.exists() || manifestFile.isDirectory()) {
                Log.info("Invalid manifest file path: " + manifestPath);
                // Setting needsPersisting drops this entry from the store, because the rewrite
                // covers only pairs put into mRegisteredManifests.
                needsPersisting = true;
                continue;
            }
            File contentDirFile = new File(contentDirPath);
            if (!contentDirFile.exists() || !contentDirFile.isDirectory()) {
                Log.info("Invalid content dir path: " + contentDirPath);
                needsPersisting = true;
                continue;
            }
            // A manifest whose files are all already indexed returns false and is dropped as well,
            // as is one with no files.
            if (addFilesFromManifestPath(manifestPath, contentDirPath)) {
                mRegisteredManifests.put(manifestPath, contentDirPath);
            } else {
                Log.info("Couldn't add manifest at path" + manifestPath);
                needsPersisting = true;
            }
        }

        if (needsPersisting) {
            persistRegistry();
        }
    }

    @Nullable private String pathFromBookmark(@NonNull HashMap<String, String> persistedData) {
        RelativePath relativePath = mRelativePathFactory.relativePath(persistedData);
        if (relativePath == null) {
            Log.error("Creating bookmark from bookmark failed: " + persistedData);
            return null;
        }
        return relativePath.absolutePath();
    }

    /**
     * Rewrites the whole store from mRegisteredManifests. Pairs whose paths cannot be bookmarked
     * are left out, and a serialize or write failure is only logged.
     */
    private synchronized void persistRegistry() {
        List<ArrayList<HashMap<String, String>>> persistable = new ArrayList<>();
        for (String manifestPath : mRegisteredManifests.keySet()) {
            String contentDir = mRegisteredManifests.get(manifestPath);
            HashMap<String, String> manifestBookmark = bookmarkFromPath(manifestPath);
            HashMap<String, String> contentDirBookmark = bookmarkFromPath(contentDir);
            if (manifestBookmark == null || contentDirBookmark == null) {
                continue;
            }
            persistable.add(new ArrayList<HashMap<String, String>>(Arrays.asList(manifestBookmark, contentDirBookmark)));
        }

        byte[] data = Helpers.serialize(persistable);
        if (data == null) {
            Log.error("Creating persistable registry failed.");
            return;
        }

        if (!mRegistryFile.write(data)) {
            Log.error("Persisting registry failed with error.");
        }
    }

    private void register(String manifestPath, String contentDir) {
        mRegisteredManifests.put(manifestPath, contentDir);
        persistRegistry();
    }

    @Override
    @NonNull public synchronized List<String> potentialPathsForHashId(@NonNull String hashId) {
        HashSet<String> entries = mHashIds.get(hashId);
        if (entries == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(entries);
    }

    /**
     * Adds files to the index only; they are absent from any registry later loaded from the store.
     */
    public void registerEphemeralManifest(@NonNull Manifest manifest, String manifestDir) {
        addFilesFromManifest(manifest, manifestDir);
    }

    public void registerManifestFromPath(@NonNull String manifestPath, String contentDir) {
        // Checked before indexing. If indexing adds nothing and the path is already registered,
        // the method returns without saving; otherwise the pair is registered and saved, even when
        // parsing failed.
        boolean hasPath = mRegisteredManifests.containsKey(manifestPath);
        if (!addFilesFromManifestPath(manifestPath, contentDir)) {
            if (hasPath) {
                return;
            }
        }
        register(manifestPath, contentDir);
    }
}
