/*
 * Shows an issue's pages in a SpreadPager through a PagesPagerAdapter that is built once, on the
 * first onCreateView. onCreate looks up the issue by the presentation identifier in the arguments
 * and puts the saved page into mPendingCurrentPage. onCreateView hands that page to the adapter
 * and clears it. Until the adapter exists, setCurrentPage and getCurrentPage use
 * mPendingCurrentPage instead. onPause saves the current index under the issue GUID, and the
 * lifecycle callbacks pass orientation, appear, stop and destroy events on to the adapter.
 */
package fi.selbenix.maggio.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.editions.ReadingProgressStore;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.SpreadPager;

import java.util.UUID;

public class PagesFragment extends Fragment {
    /**
     * Argument key for the crosswords flag, read back in onCreateView when the adapter is built.
     */
    public static final String ENABLE_CROSSWORDS = "enable_crosswords";
    public static final int NAVIGATION_BAR_THICKNESS = 60;
    private GridButtonListener mGridButtonListener;
    private IssueViewModel mIssue;
    private PagesPagerAdapter mPagesPagerAdapter;
    /**
     * Page waiting to be shown before the adapter exists. getCurrentPage falls back to it only
     * while mPagesPagerAdapter is null.
     */
    private PageViewModel mPendingCurrentPage;
    private ReadingProgressStore mReadingProgressStore;
    private View mRootView;
    private RuleEngine mRuleEngine;
    private SpreadPager mSpreadPager;

    /**
     * Callback for the thumbnail grid button; the view passed in is the button that was clicked.
     */
    public interface GridButtonListener {
        void onShowGridToc(View view);
    }

    /**
     * Both values go into the argument bundle so they are still there when the fragment is
     * re-created. onCreate and onCreateView read them back under the same keys.
     */
    public static PagesFragment newInstance(String nPresentationIdentifier, boolean nEnableCrosswords) {
        PagesFragment frag = new PagesFragment();
        Bundle args = new Bundle();
        args.putString("MaggioReaderIssuePresentationIdentifier", nPresentationIdentifier);
        args.putBoolean("enable_crosswords", nEnableCrosswords);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Needs mIssue, which onCreate sets; it throws IllegalStateException if that has not happened.
     * The choice itself is made by PagesPagerAdapter from the current display, the configuration
     * and the issue.
     */
    private Orientation orientationForIssue() {
        if (this.mIssue != null) {
            android.view.Display display = AndroidVersionUtils.display(getActivity());
            return PagesPagerAdapter.orientationForIssue(display, getActivity().getResources().getConfiguration(), this.mIssue);
        }
        throw new IllegalStateException("Must have issue");
    }

    /**
     * Does nothing until onCreateView has built the adapter, so onStart and onConfigurationChanged
     * can call it at any time.
     */
    private void updateOrientation() {
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        if (pagesPagerAdapter != null) {
            pagesPagerAdapter.onOrientationChange(orientationForIssue());
        }
    }

    private void updateLayout() {
    }

    /**
     * Prefers the adapter's live page. Before the adapter is built, it returns the page restored
     * in onCreate or the one set through setCurrentPage.
     */
    public PageViewModel getCurrentPage() {
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        return pagesPagerAdapter != null ? pagesPagerAdapter.getCurrentPage() : this.mPendingCurrentPage;
    }

    /**
     * Supplies empty creation extras in place of the fragment's default ones.
     */
    @Override // androidx.fragment.app.Fragment
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override // androidx.fragment.app.Fragment
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.info("onConfigurationChanged currentOrientation " + getResources().getConfiguration().orientation);
        // Orientation is worked out again from the new configuration and passed to the adapter.
        updateOrientation();
        updateLayout();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the activity is finishing. onCreateView returns null in the same
        // case, so no adapter is built.
        if (getActivity().isFinishing()) {
            return;
        }
        String issuePresentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");
        Maggio.IssuePresentationInfo pInfo = Maggio.getInstance().getPresentationInfo(issuePresentationIdentifier);
        // Without presentation info there is no issue to show, so the host activity is closed.
        if (pInfo == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }
        this.mIssue = pInfo.getIssue();
        this.mRuleEngine = Maggio.getInstance().getRuleEngine();
        ReadingProgressStore readingProgressStore = new ReadingProgressStore(getActivity());
        this.mReadingProgressStore = readingProgressStore;
        // Clamps the stored index to the last page: a stored 12 on a 10-page issue gives 9. The
        // GUID must parse as a UUID, or fromString throws.
        int currentPageIndex = Math.min(this.mIssue.pageCount() - 1, readingProgressStore.currentPageIndex(UUID.fromString(this.mIssue.getGuid())));
        this.mPendingCurrentPage = this.mIssue.getPage(currentPageIndex);
    }

    @Override // androidx.fragment.app.Fragment
    @SuppressLint({"InflateParams"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity().isFinishing()) {
            return null;
        }
        // The inflated root is kept across view destruction. A later onCreateView takes the else
        // branch, reuses it and only refreshes orientation and layout.
        if (this.mRootView == null) {
            // Inflated without a parent; the container attaches the view that is returned.
            View inflate = inflater.inflate(R.layout.fragment_pages, (ViewGroup) null);
            this.mRootView = inflate;
            if (this.mSpreadPager == null) {
                SpreadPager spreadPager = (SpreadPager) inflate.findViewById(R.id.maggioReaderSpreadsPager);
                this.mSpreadPager = spreadPager;
                spreadPager.setPageMargin(50);
                this.mSpreadPager.setOffscreenPageLimit(1);
            }
            if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
                this.mSpreadPager.setBackgroundColor(-16776961);
            }
            if (this.mPagesPagerAdapter == null) {
                // Passing the child fragment manager makes the page fragments the adapter creates
                // belong to this fragment. The page-change callback hides the soft keyboard for
                // whichever view has focus, so it does not stay open on the next page.
                this.mPagesPagerAdapter = new PagesPagerAdapter(getActivity(), getChildFragmentManager(), this.mRuleEngine, getArguments().getString("MaggioReaderIssuePresentationIdentifier"), this.mIssue, this.mSpreadPager, new PagesPagerAdapter.PageChangeListener() {
                    @Override
                    public void onPageChanged() {
                        InputMethodManager imm;
                        // Guards against a null activity, as when the fragment is no longer
                        // attached.
                        if (PagesFragment.this.getActivity() != null) {
                            View focusedView = PagesFragment.this.getActivity().getCurrentFocus();
                            if (focusedView != null && (imm = (InputMethodManager) PagesFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)) != null) {
                                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            }
                        }
                    }
                }, getArguments().getBoolean("enable_crosswords"));
            }
            // Orientation is pushed first. Then the pending page is applied and cleared, so
            // getCurrentPage reads from the adapter from here on.
            updateOrientation();
            PageViewModel pageViewModel = this.mPendingCurrentPage;
            if (pageViewModel != null) {
                this.mPagesPagerAdapter.setCurrentPage(pageViewModel, null);
                this.mPendingCurrentPage = null;
            }
            // The click looks up mGridButtonListener when it happens, so setGridButtonListener
            // works whether it is called before or after the view is created.
            this.mRootView.findViewById(R.id.show_thumbnail_grid_button).setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    if (PagesFragment.this.mGridButtonListener != null) {
                        PagesFragment.this.mGridButtonListener.onShowGridToc(v);
                    }
                }
            });
        } else {
            updateOrientation();
            updateLayout();
        }
        return this.mRootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        // onStop also calls the adapter's onDestroy when the activity is finishing, so the adapter
        // can receive it twice.
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        if (pagesPagerAdapter != null) {
            pagesPagerAdapter.onDestroy();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onDestroyView() {
        // Keeps the adapter's current page before the view goes away, then tells the adapter its
        // view has left the window.
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        if (pagesPagerAdapter != null) {
            this.mPendingCurrentPage = pagesPagerAdapter.getCurrentPage();
            this.mPagesPagerAdapter.viewRemovedFromWindow();
        }
        // The retained root must be detached from its old parent, because a view that still has a
        // parent cannot be added to a new container on the next onCreateView.
        View view = this.mRootView;
        if (view != null) {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.mRootView);
            }
        }
        super.onDestroyView();
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        if (this.mPagesPagerAdapter == null) {
            return;
        }
        // Saves the page index under the issue GUID so the next onCreate can restore it.
        int currentPageIndex = this.mPagesPagerAdapter.getCurrentPage().getIndexInIssue();
        ReadingProgressStore readingProgressStore = this.mReadingProgressStore;
        if (readingProgressStore != null) {
            readingProgressStore.storeCurrentIndex(UUID.fromString(this.mIssue.getGuid()), currentPageIndex);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        // Orientation and layout are refreshed before super.onStart. After that, the rule engine
        // is switched to page mode and the adapter is told it is visible again.
        updateOrientation();
        updateLayout();
        super.onStart();
        if (this.mRuleEngine != null) {
            this.mRuleEngine.setViewMode(RuleEngine.ViewMode.PAGES);
        }
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        if (pagesPagerAdapter != null) {
            pagesPagerAdapter.onAppear();
        }
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        if (pagesPagerAdapter != null) {
            pagesPagerAdapter.onStop();
            // The adapter is also destroyed here, ahead of onDestroy, but only when the activity
            // is finishing.
            if (getActivity().isFinishing()) {
                this.mPagesPagerAdapter.onDestroy();
            }
        }
    }

    /**
     * Before the adapter exists, the page is kept for onCreateView to apply, and
     * initialArticleIdentifier is not kept.
     */
    public void setCurrentPage(PageViewModel pageViewModel, String initialArticleIdentifier) {
        PagesPagerAdapter pagesPagerAdapter = this.mPagesPagerAdapter;
        if (pagesPagerAdapter != null) {
            pagesPagerAdapter.setCurrentPage(pageViewModel, initialArticleIdentifier);
        } else {
            this.mPendingCurrentPage = pageViewModel;
        }
    }

    public void setGridButtonListener(GridButtonListener listener) {
        this.mGridButtonListener = listener;
    }
}
