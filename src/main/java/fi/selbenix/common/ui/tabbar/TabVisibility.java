package fi.selbenix.common.ui.tabbar;

public interface TabVisibility {

    /**
     * Called with the tab's current visibility state.
     */
    void onTabVisibilityChanged(boolean visible);
}
