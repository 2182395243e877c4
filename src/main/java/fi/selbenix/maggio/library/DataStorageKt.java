/*
 * Holds a single private folder-name string constant for stored data.
 */
package fi.selbenix.maggio.library;

public final class DataStorageKt {
    private static final String NEWS_FOLDER_NAME = "maggionews2";
}
