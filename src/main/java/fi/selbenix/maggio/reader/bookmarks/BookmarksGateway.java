package fi.selbenix.maggio.reader.bookmarks;

/**
 * BookmarksGateway interface for interacting with bookmarks.
 * This is the interface which defines the interaction with bookmarks.
 */
public interface BookmarksGateway {
    /**
     * Request callback for asynchronous operations.
     * For operations where operation success can fail, the operation result is set as the first argument;
     * "true" means the operation was a success and "false" means it was failed.
     */
    interface BookmarksGatewayCallback {
        /**
         * Request callback executor.
         * @param success did the operation succeed?
         */
        public void onRequestFinished(boolean success);
    }

    /**
     * Adds a bookmark.
     * @param pageIndex the page index this bookmark is meant for.
     * @param articleId template special content ID identifying article or something else uniquely. Required.
     * @param description template defined description text, typically article title or section name. Optional.
     * @param callback completion callback.
     */
    public void addBookmark(int pageIndex, String articleId, String description, BookmarksGatewayCallback callback);

    /**
     * Removes a bookmark by page.
     * @param pageIndex page index
     * @param articleId template special content ID identifying article or something else uniquely. Required.
     * @param callback completion callback.
     */
    public void removeBookmark(int pageIndex, String articleId, BookmarksGatewayCallback callback);

    /**
     * Is a page bookmarked?
     * @param pageIndex page index
     * @param articleId template special content ID identifying article or something else uniquely. Required.
     * @return true if page is bookmarked, otherwise false
     */
    public boolean isPageBookmarked(int pageIndex, String articleId);
}
