package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

public interface Swiper {
    int INVALID_INDEX = -1;

    void reloadData();

    int getCurrentPageIndex();

    void setCurrentPageIndex(final int pageIndex, boolean animated);

    void removePage(final int pageIndex);
    void insertPage(final int pageIndex);

    int getPageCount();

    interface Delegate {
        /**
         * Called when a page appears.
         *
         * @param pageIndex the index of the appearing page
         */
        void onPageDidAppear(final int pageIndex);

        /**
         * Called when a page disappears.
         *
         * @param pageIndex the index of the disappearing page
         */
        void onPageDidDisappear(final int pageIndex);

        /**
         * Called when the view is being swiped
         *
         * @param fractional the swipe position between the two pages
         * @param firstIndex the index of the first page, or INVALID_INDEX
         * @param secondIndex the index of the second page, or INVALID_INDEX
         */
        void onPan(float fractional, int firstIndex, int secondIndex);
    }

    interface DataSource {
        int getPageCount();
        View getContentForPage(final int pageIndex, final Context context);

        /**
         * Called when a page has been removed. After this has been called, `getPageCount()` will return a
         * lower value. `pageIndex` is the index that was removed. It is up to the implementation to decide
         * if and how the underlying data structure needs to be changed as a result of this.
         *
         * @param view the view that's being removed
         * @param pageIndex the page that was removed.
         */
        void onDidRemovePage(final View view, final int pageIndex);

        void setListener(final Listener dataSourceListener);

        interface Listener {
            void onDataChanged();
        }
    }
}
