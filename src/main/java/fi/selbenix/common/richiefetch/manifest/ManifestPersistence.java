/*
 * Stores a manifest on disk as a small JSON wrapper and reads it back. The wrapper holds the raw
 * manifest JSON text under "json" and its root URL under "root_url". writeManifestData builds the
 * wrapper and writes it to the given path. parseManifestFromPath loads the wrapper, pulls out both
 * strings and hands them to ManifestParser. Both methods print the caught exception and report
 * failure by returning null or false.
 */
package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.Nullable;

import fi.selbenix.common.Helpers;

import java.io.FileOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestPersistence {

    private static final String MANIFEST_JSON_KEY     = "json";
    private static final String MANIFEST_ROOT_URL_KEY = "root_url";

    /**
     * Returns null when the file is missing, when loading yields no JSON object, or when either
     * key is absent, since getString throws JSONException for a missing key.
     */
    @Nullable public static Manifest parseManifestFromPath(final String path) {
        File file = new File(path);

        if (!file.exists()) {
            return null;
        }

        final JSONObject manifestJsonRootObject =
            Helpers.loadJsonObject(file);

        if (manifestJsonRootObject == null) {
            return null;
        }

        try {
            final String manifestJson =
                manifestJsonRootObject.getString(MANIFEST_JSON_KEY);

            final String rootUrl =
                manifestJsonRootObject.getString(MANIFEST_ROOT_URL_KEY);

            return ManifestParser.parseManifest(manifestJson, rootUrl);
        } catch (final JSONException jsonException) {
            jsonException.printStackTrace();
            return null;
        }
    }

    public static boolean writeManifestData(final String manifestJson, final String rootUrl, final String path) {
        final JSONObject manifestJsonRootObject =
            new JSONObject();

        try {
            manifestJsonRootObject.put(MANIFEST_JSON_KEY,     manifestJson);
            manifestJsonRootObject.put(MANIFEST_ROOT_URL_KEY, rootUrl);
        } catch (final JSONException jsonException) {
            jsonException.printStackTrace();
            return false;
        }

        final File file =
            new File(path);

        try {
            final String jsonString =
                manifestJsonRootObject.toString();

            final Charset charset =
                Charset.defaultCharset();

            FileOutputStream sentryFileOutputStream = null;
            try {
                // FileUtils.openOutputStream creates missing parent directories and truncates an
                // existing file, so a rewrite replaces the whole wrapper.
                sentryFileOutputStream =
                    FileUtils.openOutputStream(file);

                if (jsonString != null) {
                    final Charset usedCharset =
                        charset != null ?
                            charset : Charset.defaultCharset();

                    // Encoded in the platform default charset.
                    sentryFileOutputStream.write(
                        jsonString.getBytes(usedCharset));
                }
                sentryFileOutputStream.close();
            } finally {
                // Releases the stream if open or write threw; after the explicit close above, this
                // has nothing left to close.
                IOUtils.closeQuietly(sentryFileOutputStream);
            }
            return true;
        } catch (final IOException ioException) {
            ioException.printStackTrace();
            return false;
        }
    }
}
