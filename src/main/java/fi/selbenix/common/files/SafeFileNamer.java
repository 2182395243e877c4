package fi.selbenix.common.files;

import fi.selbenix.common.Helpers;

/**
 * Makes file and folder names out of URLs.
 */
public final class SafeFileNamer {
    private static final int MAX_READABLE_LENGTH = 64;

    private SafeFileNamer() {
    }

    /**
     * A single path component for the URL: its readable part (host and path, with every character other than
     * letters, digits, '.', '-' and '_' replaced by '_') followed by the SHA-256 of the whole URL, so that two
     * URLs never share a name.
     *
     * @return the name, or null if there is no URL.
     */
    public static String uniqueFileSystemSafePathComponentFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String readable = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceAll("[^a-zA-Z0-9._-]", "_");
        if (readable.length() > MAX_READABLE_LENGTH) {
            readable = readable.substring(0, MAX_READABLE_LENGTH);
        }
        return readable + "-" + Helpers.sha256Hash(url);
    }
}
