/*
 * Keeps one process-wide ViewStateCache of miniplayer bindings, shared through INSTANCE; every
 * getter call returns that same cache object.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding;
import fi.selbenix.common.ViewStateCache;

public final class BindingCache {

    public final static int $stable = 8;


    public static final BindingCache INSTANCE = new BindingCache();

    private static final ViewStateCache<BooklibraryuiMiniplayerBinding> miniplayer = new ViewStateCache<>();

    private BindingCache() {
    }

    public final ViewStateCache<BooklibraryuiMiniplayerBinding> getMiniplayer() {
        return miniplayer;
    }
}
