/*
 * Parses a JSON manifest into a Manifest of ManifestFile entries, each holding a download URL,
 * relative path, SHA-256 hash, byte size and encryption mode. parseManifest walks the "files"
 * array and returns null when an entry's encryption is missing or unknown, a path repeats, a URL
 * cannot be built, no entry survives, or parsing throws. Entries with a bad size, path or hash are
 * only logged and skipped. An entry with a blank url gets one built by resolving its encoded path
 * against rootUrl.
 */
package fi.selbenix.common.richiefetch.manifest;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestParser {
    @Nullable public static Manifest parseManifest(String manifestJson, String rootUrl) {
        try {
            JSONObject  rootObject  = new JSONObject(manifestJson);
            List<ManifestFile> manifestFiles = new ArrayList<>();
            JSONArray   files       = rootObject.getJSONArray("files");
            Set<String> seenFiles   = new HashSet<>();
            for (int i = 0; i < files.length(); ++i) {
                JSONObject file  = files.getJSONObject(i);
                long       bytes = file.optLong("bytes", -1);
                String     path  = file.optString("file", "");
                String     hash  = file.optString("sha256", "");
                String     url   = file.optString("url", "");

                int encryption;
                // Encryption is checked before the other fields, so an entry that would later be
                // skipped still aborts the whole parse if its encryption is missing or not "v1". A
                // JSON null means no encryption.
                if (file.has("encryption")) {
                    if (file.isNull("encryption"))  // No encryption
                        encryption = ManifestFile.NONE;
                    else {
                        if ("v1".equals(file.getString("encryption")))
                            encryption = ManifestFile.V1;
                        else {
                            Log.error("Manifest file entry contains invalid encryption type - " + file);
                            return null;
                        }
                    }
                } else {
                    Log.error("Manifest file entry does not contain encryption type - " + file);
                    return null;
                }

                // Entries failing these checks are skipped rather than fatal, and only the first
                // failing check is logged.
                if (bytes < 0) {
                    Log.warn("Manifest file entry contains invalid byte size - " + file);
                } else if (path.isEmpty() || !isContainedRelativePath(path)) {
                    Log.warn("Manifest file entry contains invalid relative path - " + file);
                } else if (hash.isEmpty()) {
                    Log.warn("Manifest file entry contains invalid sha256 - " + file);
                } else {
                    // Duplicates are detected only among entries that passed validation, and by
                    // exact string, so "a/b" and "a//b" count as different paths.
                    if (seenFiles.contains(path)) {
                        Log.error("Manifest contains same file multiple times - " + file);
                        return null;
                    }
                    seenFiles.add(path);
                    boolean isBlank = true;
                    // Steps by code point; a url that is empty or only whitespace counts as
                    // absent.
                    for (int offset = 0, length = url.length(); offset < length; ) {
                        int current = url.codePointAt(offset);
                        if (!Character.isWhitespace(current)) {
                            isBlank = false;
                            break;
                        }
                        offset += Character.charCount(current);
                    }
                    if (isBlank) {
                        try {
                            url = resolveRelativePath(rootUrl, path);
                        } catch (URISyntaxException | MalformedURLException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    manifestFiles.add(new ManifestFile(url, path, hash, bytes, encryption));
                }
            }

            if (manifestFiles.isEmpty()) {
                Log.error("Manifest is empty");
                return null;
            }

            return new Manifest(manifestFiles);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rejects a leading "/" or any ".." segment, e.g. "a/../b"; "a/b" passes.
     */
    private static boolean isContainedRelativePath(String path) {
        if (path.startsWith("/")) {
            return false;
        }
        for (String part : path.split("/")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    private static String resolveRelativePath(String rootUrl, String relativePath) throws Exception {
        URI  base  = new URI(rootUrl);
        List<String> resolved  = new ArrayList<>();

        for (String part: relativePath.split("/")) {
            // URLEncoder does form encoding, turning a space into "+" and a literal "+" into
            // "%2B", so the replace only rewrites spaces: "my dir" becomes "my%20dir". Encoding
            // each segment separately keeps the "/" separators.
            String encoded = URLEncoder.encode(part, "utf-8").replace("+", "%20");
            resolved.add(encoded);
        }

        String suffix;
        {
            Iterator<String> target = resolved.iterator();
            StringBuilder nextSuffix = new StringBuilder();
            // The path here is nonempty and does not start with "/", so split yields at least one
            // element and this next() cannot fail. Trailing slashes are dropped by split.
            nextSuffix.append(target.next());
            while (target.hasNext()) {
                nextSuffix.append("/");
                nextSuffix.append(target.next());
            }
            suffix = nextSuffix.toString();
        }
        // Relative resolution: for a root ending in "/x/" the suffix is appended after it, but
        // without the trailing slash the last root segment "x" is replaced.
        URI  encoded = base.resolve(suffix);
        // toURL fails on a relative root or an unsupported scheme, and parseManifest then returns
        // null.
        return  encoded.toURL().toString();
    }
}
