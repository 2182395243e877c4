/*
 * Holds the preferences key under which saved bookmarks are cached.
 */
package fi.selbenix.maggio.library.bookmarks;

public final class BookmarksProviderKt {
    private static final String BOOKMARKS_PREFERENCES_CACHE_KEY = "saved_bookmarks";
}
