/*
 * Interleaves ad pages from an AdViewDisplayPolicy with the pages of an origin data source, and
 * stands between a real Swiper and the app's origin data source and delegate. Callers work in
 * origin indexes. The policy's swiperIndex maps them into the wrapped swiper's index space, and
 * originIndex maps swiper indexes back before content requests and delegate callbacks reach the
 * origin. Ad pages are served by the policy and are hidden from the origin delegate. setSwiper,
 * setOriginDataSource and setOriginDelegate must be called before pages load or callbacks arrive,
 * because most uses of those fields have no null check.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

public class AdDisplayingDataSource implements Swiper, Swiper.DataSource, Swiper.Delegate, Swiper.DataSource.Listener {
    private final AdViewDisplayPolicy mAdViewPolicy;
    private Swiper mSwiper;
    private Swiper.DataSource mOriginDataSource;
    private Swiper.DataSource.Listener mDataSourceListener;
    private Swiper.Delegate mOriginDelegate;

    /**
     * Origin index of the content page last shown or requested. It is reported as the current
     * index, so an ad page is never current to callers.
     */
    private int mLastNonAdPageIndex;
    /**
     * True from reloadData until the next appearance callback that gets past the policy's check,
     * so the policy can treat the first page shown after a reload differently.
     */
    private boolean mIsFirstAppearance;

    public AdDisplayingDataSource(final AdViewDisplayPolicy adViewpolicy) {
        super();
        mAdViewPolicy = adViewpolicy;
    }

    public View getSwiperView() {
        if (mSwiper instanceof View) {
            return (View)mSwiper;
        } else {
            return null;
        }
    }

    public void setSwiper(final Swiper swiper) {
        mSwiper = swiper;
    }

    public void setOriginDataSource(final Swiper.DataSource originDataSource) {
        mOriginDataSource = originDataSource;
        // Registers this object as the origin's listener so that origin change notices are passed
        // on through onDataChanged.
        mOriginDataSource.setListener(this);
    }

    public void setOriginDelegate(final Swiper.Delegate originDelegate) {
        mOriginDelegate = originDelegate;
    }

    // region Swiper.DataSource implementation
    @Override
    public View getContentForPage(final int pageIndex, final Context context) {
        if (mAdViewPolicy.isAdIndex(pageIndex)) {
            return mAdViewPolicy.getAdViewForPage(pageIndex, context);
        } else {
            final int originIndex = mAdViewPolicy.originIndex(pageIndex);
            return mOriginDataSource.getContentForPage(originIndex, context);
        }
    }

    @Override
    public void setListener(final Swiper.DataSource.Listener dataSourceListener) {
        mDataSourceListener = dataSourceListener;
    }

    @Override
    public int getPageCount() {
        final int pageCount = mOriginDataSource.getPageCount();
        // Page total seen by the swiper: for example, 10 origin pages plus 2 loaded ads gives 12.
        return pageCount + mAdViewPolicy.getAdViewCount();
    }
    // endregion

    // region Swiper implementation
    @Override
    public void reloadData() {
        mLastNonAdPageIndex = 0;
        mIsFirstAppearance = true;
        // The policy gets the origin page count before the swiper reloads, so its ad set and index
        // mapping are settled before pages are requested again.
        mAdViewPolicy.onWillReloadData(mOriginDataSource.getPageCount());
        mSwiper.reloadData();
        mAdViewPolicy.onDidReloadData();
    }

    @Override
    public int getCurrentPageIndex() {
        return mLastNonAdPageIndex;
    }

    @Override
    public void setCurrentPageIndex(final int pageIndex, final boolean animated) {
        final int swiperIndex = mAdViewPolicy.swiperIndex(pageIndex);
        // Stores the origin index, not the translated one, to match what getCurrentPageIndex
        // returns.
        mLastNonAdPageIndex = pageIndex;
        mSwiper.setCurrentPageIndex(swiperIndex, animated);
    }
    // endregion

    // region Swiper.DataSource.Listener implementation
    @Override
    public void onDataChanged() {
        if (mDataSourceListener != null) {
            mDataSourceListener.onDataChanged();
        }
    }
    // endregion

    // region Swiper.Delegate implementation
    @Override
    public void onPageDidAppear(final int pageIndex) {
        // Ignored while the policy is inserting or removing ad pages, so the appearance changes
        // those edits cause reach neither the origin delegate nor the policy.
        if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }
        final boolean isAdIndex = mAdViewPolicy.isAdIndex(pageIndex);
        // Read before it is cleared, so only the first counted callback after reloadData reports
        // true.
        final boolean isFirstAppearance = mIsFirstAppearance;
        mIsFirstAppearance = false;

        if (!isAdIndex) {
            mLastNonAdPageIndex = mAdViewPolicy.originIndex(pageIndex);
            mOriginDelegate.onPageDidAppear(mLastNonAdPageIndex);
        }

        if (mSwiper != null) {
            mAdViewPolicy.onPageAppeared(mSwiper, pageIndex, isAdIndex, isFirstAppearance);
        }
    }

    @Override
    public void onPageDidDisappear(final int pageIndex) {
        if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }

        final boolean isAdIndex = mAdViewPolicy.isAdIndex(pageIndex);
        if (!isAdIndex) {
            mOriginDelegate.onPageDidDisappear(mAdViewPolicy.originIndex(pageIndex));
        }

        if (mSwiper != null) {
            mAdViewPolicy.onPageDisappeared(mSwiper, pageIndex, isAdIndex);
        }
    }

    @Override
    public void onPan(float percent, int startPage, int endPage) {
        // Ad pages are reported as -1, the value of Swiper.INVALID_INDEX. For example, panning
        // from an ad at 3 to content at 4 reports (-1, originIndex(4)).
        int reportedFirstIndex = -1;
        if (!mAdViewPolicy.isAdIndex(startPage)) {
            reportedFirstIndex = mAdViewPolicy.originIndex(startPage);
        }

        int reportedSecondIndex = -1;
        if (!mAdViewPolicy.isAdIndex(endPage)) {
            reportedSecondIndex = mAdViewPolicy.originIndex(endPage);
        }

        // A pan between two ad pages is not reported at all.
        if (reportedFirstIndex != -1 || reportedSecondIndex != -1) {
            mOriginDelegate.onPan(percent, reportedFirstIndex, reportedSecondIndex);
        }
    }
    // endregion

    // region public methods forwarded to the real implementation
    @Override
    public void removePage(final int pageIndex) {
        // Callers pass origin indexes, which are mapped into the swiper's index space.
        final int swiperIndex = mAdViewPolicy.swiperIndex(pageIndex);
        mSwiper.removePage(swiperIndex);
    }

    @Override
    public void insertPage(final int pageIndex) {
        final int swiperIndex = mAdViewPolicy.swiperIndex(pageIndex);
        mSwiper.insertPage(swiperIndex);
    }
    // endregion

    // region Swiper.DataSource implementation forwarded to the real implementation
    @Override
    public void onDidRemovePage(final View view, final int pageIndex) {
        // The swiper reports the removed page by its swiper index. Only content pages are
        // forwarded to the origin, translated to origin indexes, while the policy is told of every
        // removal.
        final boolean isAdIndex = mAdViewPolicy.isAdIndex(pageIndex);
        if (!isAdIndex) {
            final int originIndex = mAdViewPolicy.originIndex(pageIndex);
            mOriginDataSource.onDidRemovePage(view, originIndex);
        }
        mAdViewPolicy.onRemovedPage(view, pageIndex, isAdIndex);
    }
    // endregion
}
