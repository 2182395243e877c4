/*
 * Declares three private string constants naming the issues directory, the catalog database folder
 * and the cover cache.
 */
package fi.selbenix.editions.internal.util;

public final class DataStorageKt {
    private static final String ISSUES_DIR_NAME = "issues";
    private static final String EDITION_CATALOG_DB_FOLDER_NAME = "CatalogDB";
    private static final String EDITIONS_COVER_CACHE = "EditionsCoverCache";
}
