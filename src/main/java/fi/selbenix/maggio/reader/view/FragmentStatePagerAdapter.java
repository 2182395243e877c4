package fi.selbenix.maggio.reader.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * Adapter of a {@link ViewPager} whose pages are fragments. Pages can be of different widths and
 * the pager stops at scroll offsets ("page stops") that the adapter gives, which need not be the
 * page boundaries. Fragments of pages scrolled away are removed, keeping their saved state for when
 * the page is shown again.
 */
public abstract class FragmentStatePagerAdapter {

    private final FragmentManager mFragmentManager;
    private final PagerAdapterObservable mObservable = new PagerAdapterObservable();
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    @Nullable private FragmentTransaction mCurTransaction;

    public FragmentStatePagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /** The fragment that shows the page at the given position. */
    public abstract Fragment getItem(int position);

    /** Number of pages. */
    public abstract int getPageCount();

    /** Width of the page at the given position, in pixels. */
    public abstract int getPageWidth(int position);

    /** Number of scroll positions the pager stops at. */
    public abstract int getPageStopCount();

    /** Scroll offset of the given page stop, in pixels. */
    public abstract int getPageStopPointOffset(int pageStopIndex);

    // Fragments

    public Object instantiateItem(ViewGroup container, int position) {
        if (mFragments.size() > position) {
            Fragment existing = mFragments.get(position);
            if (existing != null) {
                return existing;
            }
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(position);
        if (mSavedState.size() > position) {
            Fragment.SavedState savedState = mSavedState.get(position);
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }
        }
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        while (mSavedState.size() <= position) {
            mSavedState.add(null);
        }
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        if (mFragments.size() > position) {
            mFragments.set(position, null);
        }
        mCurTransaction.remove(fragment);
    }

    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            FragmentTransaction transaction = mCurTransaction;
            mCurTransaction = null;
            if (!mFragmentManager.isDestroyed()) {
                transaction.commitNowAllowingStateLoss();
            }
        }
    }

    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /** The fragment currently created for the given position, or null. */
    @Nullable
    public Fragment getFragment(int position) {
        return position < mFragments.size() ? mFragments.get(position) : null;
    }

    public int getFragmentCount() {
        return mFragments.size();
    }

    // Observers (the pager)

    public void registerObserver(PagerAdapterObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterObserver(PagerAdapterObserver observer) {
        mObservable.unregisterObserver(observer);
    }

    public void notifyPageWidthChanged(int pageIndex) {
        mObservable.notifyPageWidthChanged(pageIndex);
    }

    public void notifyPageWidthsChanged() {
        mObservable.notifyPageWidthsChanged();
    }

    public void notifyScrollStopsChanged() {
        mObservable.notifyScrollStopsChanged();
    }
}
