/*
 * Decides where ad pages sit among the swiper's pages and updates that placement as pages appear.
 * Ads are held in a map keyed by swiper index, and a SwiperIndexMangler is rebuilt from the map's
 * keys after each change, so index translation and ad checks follow the map. When a page appears
 * after the first appearance and no ads are loaded, the provider's next flight is placed as ads
 * just before and just after that page. Once ads exist, each later appearance removes every ad
 * that is not on or beside the current page. mIsModifyingViews is raised around these swiper edits
 * so the caller suppresses the appearance callbacks they cause.
 */
package fi.selbenix.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SwiperSlotAdViewPolicy implements AdViewDisplayPolicy {
    private SwiperSlotAdProvider mSlotAdProvider;

    private SwiperIndexMangler mIndexMangler = new SwiperIndexMangler(new HashSet<Integer>());

    /**
     * Ad views keyed by their current swiper index. The keys shift down as ad pages below them are
     * removed.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, AdView> mAdViews = new HashMap<>();

    /**
     * True only while this class is inserting or removing swiper pages. It is read through
     * areAppearanceCallbacksDisabled.
     */
    private boolean mIsModifyingViews;

    /**
     * The ad page on screen. It is set when an ad appears and cleared when any page disappears,
     * and a reload keeps only this ad.
     */
    private AdView mVisibleAddView;

    public SwiperSlotAdViewPolicy(final SwiperSlotAdProvider slotAdProvider) {
        super();
        mSlotAdProvider = slotAdProvider;
    }

    @Override
    public View getAdViewForPage(final int pageIndex, final Context context) {
        return mAdViews.get(pageIndex);
    }

    /**
     * Returns whether the page at `pageIndex` is an ad view.
     *
     * @param pageIndex the index to query
     * @return a boolean which when true indicates that this is an ad in the list of pages
     */
    @Override
    public boolean isAdIndex(final int pageIndex) {
        List<Integer> indexes = mIndexMangler.getSortedIndexes();
        // Fails if the mangler's index count and the map size differ, meaning the two have gone
        // out of step.
        if (indexes.size() != mAdViews.size()) {
            throw new IllegalStateException("indexes size: "+
                    indexes.size()+" adviews size :"+mAdViews.size());
        }
        return mIndexMangler.isOverridden(pageIndex);
    }

    /**
     * Returns the number of ad views currently loaded.
     *
     * @return The number of adviews loaded and ready to be shown
     */
    @Override
    public int getAdViewCount() {
        return mAdViews.size();
    }

    @Override
    public int originIndex(final int pageIndex) {
        return mIndexMangler.originIndex(pageIndex);
    }

    @Override
    public int swiperIndex(final int pageIndex) {
        return mIndexMangler.swiperIndex(pageIndex);
    }

    @Override
    public boolean areAppearanceCallbacksDisabled() {
        return mIsModifyingViews;
    }

    @Override
    public void onWillReloadData(final int pageCount) {
        if (mVisibleAddView != null) {
            // Keep the visible ad view as the only one and invalidate the others
            for (final AdView adView : mAdViews.values()) {
                if (adView != mVisibleAddView) {
                    adView.invalidate();
                }
            }
            mAdViews.clear();
            // The kept ad is rekeyed to swiper index 0, whatever index it had before.
            mAdViews.put(0, mVisibleAddView);
        } else {
            // Invalidates the ad views that fall beyond the reloaded page range and clears their slots
            int deletedPageCount = pageCount - 1;
            final ArrayList<Integer> indexArray = new ArrayList<>(mAdViews.keySet());
            Collections.sort(indexArray);
            // The limit starts at the last origin index and grows by one for each ad kept, since
            // each kept ad pushes later content one place on. For example, with 5 origin pages and
            // ads at 2 and 7, ad 2 is kept and the limit becomes 5, so ad 7 is dropped.
            for (final int pageIdx : indexArray) {
                if (pageIdx > deletedPageCount) {
                    mAdViews.get(pageIdx).invalidate();
                    mAdViews.remove(pageIdx);
                } else {
                    deletedPageCount++;
                }
            }
        }
        // Rebuilt in both branches because the map's keys have changed.
        updateIndexMangler();
    }

    @Override
    public void onDidReloadData() {
        //nop
    }

    private void updateIndexMangler() {
        mIndexMangler = new SwiperIndexMangler(mAdViews.keySet());
    }

    @Override
    public void onPageAppeared(final Swiper swiper, final int pageIndex, final boolean isAdIndex, final boolean isFirstAppearance) {
        if (isAdIndex) {
            mVisibleAddView = mAdViews.get(pageIndex);
            mVisibleAddView.didAppear();
        }

        boolean hasAdViews = mAdViews.size() > 0;
        // New ads are only inserted when none are shown and this isn't the first appearance
        if (isFirstAppearance || hasAdViews) {
            if (hasAdViews) {
                mIsModifyingViews = true;
                // Runs on every appearance while ads exist, including ones where the appearing
                // page is itself an ad.
                deleteAdViewsNotAdjacentToCurrentPageFromSwiper(swiper);
                mIsModifyingViews = false;
            }
        } else {
            final SlotAdFlight nextFlight = mSlotAdProvider.nextFlight();
            if (nextFlight != null) {
                mIsModifyingViews = true;
                insertAdViewsToSwiper(swiper, nextFlight, pageIndex);
                mIsModifyingViews = false;
            }
        }
    }

    @Override
    public void onPageDisappeared(final Swiper swiper, final int pageIndex, final boolean isAdIndex) {
        mVisibleAddView = null;
        if (isAdIndex) {
            mAdViews.get(pageIndex).didDisappear();
        }
    }

    @Override
    public void onRemovedPage(final View view, final int pageIndex, final boolean wasAdIndex) {
        // nop
    }

    private void deleteAdViewsNotAdjacentToCurrentPageFromSwiper(final Swiper swiper) {
        // Compared directly with the map keys, which are swiper indexes.
        int currentPageIndex = swiper.getCurrentPageIndex();
        final List<Integer> reverseSortedIndexes = mIndexMangler.getReverseSortedIndexes();
        // Descending order means each removal shifts only keys above it, so the indexes still to
        // visit stay valid. The current index drops by one when an ad below it is removed: for
        // example, current 5 with ads at 1, 4 and 6 keeps 6 and 4, removes 1, and the current
        // index becomes 4.
        for (final int index : reverseSortedIndexes) {
            if (index != currentPageIndex - 1 && index != currentPageIndex + 1 && index != currentPageIndex) {
                removeAdPage(swiper, index);
                currentPageIndex = currentPageIndex >= index ? currentPageIndex - 1 : currentPageIndex;
            }
        }
    }

    private void removeAdPage(final Swiper swiper, final Integer pageIndex) {
        // The map and mangler are updated before the swiper is told, so the ad count in
        // getPageCount already excludes this page.
        mAdViews.get(pageIndex).dispose();
        mAdViews.remove(pageIndex);
        updateIndexMangler();
        if (pageIndex > 0) {
            decrementIndexForAllAdViewsGreaterThan(pageIndex);
        }
        swiper.removePage(pageIndex);
    }

    private void insertAdViewsToSwiper(final Swiper swiper, final SlotAdFlight flight, final int pageIndex) {
        // This runs only when the map is empty, so no existing ad keys need shifting. No ad goes
        // before the first page or after the last.
        final int lastIndex = swiper.getPageCount() - 1;
        AdView topView = null;
        if (pageIndex != 0) {
            topView = mSlotAdProvider.viewForAdFlight(flight);
        }
        AdView bottomView = null;
        if (pageIndex != lastIndex) {
            bottomView = mSlotAdProvider.viewForAdFlight(flight);
        }

        if (topView != null) {
            mAdViews.put(pageIndex, topView);
            updateIndexMangler();
            swiper.insertPage(pageIndex);
        }
        if (bottomView != null) {
            // A top ad pushes the appearing page up by one. For example, at page 3 of 10 the top
            // ad takes 3, the page moves to 4, and the bottom ad goes to 5. At page 0, only a
            // bottom ad is placed, at 1.
            final int insertAtIndex = topView != null ? pageIndex + 2 : pageIndex + 1;
            mAdViews.put(insertAtIndex, bottomView);
            updateIndexMangler();
            swiper.insertPage(insertAtIndex);
        }
    }

    private void decrementIndexForAllAdViewsGreaterThan(final Integer pageIndex) {
        // Ascending order means each key moves into a slot already freed, either by the removed
        // page or by the previous move.
        for (final Integer index : mIndexMangler.getSortedIndexes()) {
            if (index > pageIndex) {
                final AdView view = mAdViews.get(index);
                mAdViews.remove(index);
                mAdViews.put(index - 1, view);
                updateIndexMangler();
            }
        }
    }
}
