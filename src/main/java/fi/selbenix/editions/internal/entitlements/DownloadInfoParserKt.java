package fi.selbenix.editions.internal.entitlements;

public final class DownloadInfoParserKt {
    /**
     * Minimum version of the metadata file to parse.
     */
    private static final int ISSUE_METADATA_MINIMUM_VERSION = 1;

    /**
     * Minimum version of the archive file to parse.
     */
    private static final int ISSUE_ARCHIVE_MINIMUM_VERSION = 1;
}
