package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

public interface AdViewDisplayPolicy {
    View getAdViewForPage(final int pageIndex, final Context context);

    /**
     * Returns whether the page at `pageIndex` is an ad view.
     *
     * @param pageIndex the index to query
     * @return a boolean which when true indicates that this is an ad in the list of pages
     */
    boolean isAdIndex(final int pageIndex);

    /**
     * Returns the number of ad views currently loaded.
     *
     * @return The number of adviews loaded and ready to be shown
     */
    int getAdViewCount();

    int originIndex(final int pageIndex);
    int swiperIndex(final int pageIndex);

    boolean areAppearanceCallbacksDisabled();

    void onWillReloadData(final int pageCount);

    void onDidReloadData();

    void onPageAppeared(final Swiper swiper, final int pageIndex, final boolean isAdIndex, final boolean isFirstAppearance);

    void onPageDisappeared(final Swiper swiper, final int pageIndex, final boolean isAdIndex);

    void onRemovedPage(final View view, int pageIndex, final boolean isAdIndex);
}
