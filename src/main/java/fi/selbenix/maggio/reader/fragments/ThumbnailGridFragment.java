/*
 * Shows an issue's spreads as a scrolling grid of thumbnails and reports taps on a page to a
 * listener. onCreate resolves the issue through the Maggio singleton and drops slot ad spreads. It
 * then picks a starting spread by walking back from the page index in the arguments. onCreateView
 * builds the toolbar and the grid, whose adapter creates one thumbnail SpreadView per spread using
 * the orientation and item size computed by updateOrientation. After the first layout and after
 * every scroll that comes to rest, visibleSpreadsChanged tells the RuleEngine which pages are
 * visible. It also writes the top page back into the arguments so a recreated fragment reopens at
 * the same position.
 */
package fi.selbenix.maggio.reader.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.PageView;
import fi.selbenix.maggio.reader.view.SpreadView;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridFragment extends Fragment {

    /**
     * Argument key for the page index; read in onCreate to choose the start position and
     * overwritten by visibleSpreadsChanged as the user scrolls.
     */
    public static final String KEY_PAGE_INDEX = "currentPageIndex";

    private IssueViewModel mIssue;
    private GridView mGridView;
    private RuleEngine mRuleEngine;
    private int mGetViewCount;
    private List<SpreadViewModel> mViewableSpreads;
    /**
     * mCurrentSpread follows scrolling, while mInitialSpread stays at the spread chosen in
     * onCreate and drives the selection highlight.
     */
    private SpreadViewModel mCurrentSpread;
    private SpreadViewModel mInitialSpread;
    private Size mItemSize;
    private BookmarksGateway mBookmarksGateway;
    private Orientation mOrientation;
    private Listener mListener;
    /**
     * Stays 0 when the arguments carry no selection colour.
     */
    private int mSelectionColor;

    //region LifeCycle

    private Orientation getOrientation() {
        return mOrientation;
    }

    private boolean isActivityFinishing() {
        return getActivity() != null && getActivity().isFinishing();
    }

    //endregion

    private void visibleSpreadsChanged() {
        int firstVisibleIndex = mGridView.getFirstVisiblePosition();
        int lastVisibleIndex = mGridView.getLastVisiblePosition();
        // Skips the update when the grid has no valid visible range, such as before its first
        // layout or with indexes outside the spread list.
        if (firstVisibleIndex < 0 || firstVisibleIndex >= mViewableSpreads.size() || lastVisibleIndex >= mViewableSpreads.size() || lastVisibleIndex < 0 || lastVisibleIndex - firstVisibleIndex < 0) {
            return;
        }

        // Flattens the visible spreads into issue page indexes. For example, if grid positions 2
        // to 3 hold spreads with pages 3,4 and 5,6, the RuleEngine receives {3, 4, 5, 6}.
        ArrayList<Integer> visiblePageIndexes = new ArrayList<>();
        for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
            SpreadViewModel spread = mViewableSpreads.get(i);
            for (PageViewModel page : spread.getPages()) {
                visiblePageIndexes.add(page.getIndexInIssue());
            }
        }

        int[] visiblePages = new int[visiblePageIndexes.size()];
        for (int i = 0; i < visiblePages.length; i++) {
            visiblePages[i] = visiblePageIndexes.get(i);
        }
        mRuleEngine.setVisiblePages(visiblePages);

        mCurrentSpread = mViewableSpreads.get(firstVisibleIndex);
        PageViewModel topPage = mCurrentSpread.getFirstPage();
        // Continuing the example, the spread at position 2 becomes current and page 3 is stored
        // under KEY_PAGE_INDEX.
        getArguments().putInt(KEY_PAGE_INDEX, topPage.getIndexInIssue());
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes orientation and thumbnail size for the new configuration; thumbnails built
        // afterwards by getView use the new values.
        updateOrientation();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is finishing, no state is set up; onCreateView returns null for the
        // same reason.
        if (isActivityFinishing()) {
            return;
        }

        String presentationIdentifier = getArguments().getString("MaggioReaderIssuePresentationIdentifier");

        if (getArguments().containsKey("MaggioSpreadSelectionColor")) {
            mSelectionColor = getArguments().getInt("MaggioSpreadSelectionColor");
        }

        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(presentationIdentifier);
        if (presentationInfo == null) {
            Log.error("No presentation info.");
            getActivity().finish();
            return;
        }

        mIssue = presentationInfo.getIssue();

        // Filter out slot ad spreads
        List<SpreadViewModel> viewableSpreads = new ArrayList<>();
        for (SpreadViewModel spread : mIssue.getSpreads()) {
            if (!spread.isSlotAdSpread()) {
                viewableSpreads.add(spread);
            }
        }
        mViewableSpreads = viewableSpreads;

        int pageIndex = getArguments().getInt(KEY_PAGE_INDEX);
        // Walks back from the stored page to the nearest spread whose first and last pages have no
        // ad ID. For example, if page 7 and page 6 belong to ad spreads and page 5 does not, page
        // 5's spread is chosen. If none qualifies, the spread of page 0 is left.
        for (int i = pageIndex; i >= 0; i--) {
            PageViewModel page = mIssue.getPage(i);
            mCurrentSpread = page.getSpread();
            mInitialSpread = mCurrentSpread;
            PageViewModel firstPage = mCurrentSpread.getFirstPage();
            PageViewModel lastPage = mCurrentSpread.getLastPage();
            if ((firstPage.getAdID() == null) && (lastPage.getAdID() == null)) {
                break;
            }
        }

        mRuleEngine = Maggio.getInstance().getRuleEngine();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (isActivityFinishing()) {
            return null;
        }

        // Runs before the adapter is attached, so mOrientation and mItemSize exist when getView
        // first runs.
        updateOrientation();

        final View view = inflater.inflate(R.layout.thumbnail_grid_fragment, container, false);

        ((TextView) view.findViewById(R.id.thumbnail_grid_toolbar_title)).setText(mIssue.getTitle());

        ImageButton tocButton = view.findViewById(R.id.thumbnail_grid_toc_button);
        tocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onToggleToc(v);
                }
            }
        });
        // The TOC button is hidden when the issue has no articles for the table of contents.
        if (mIssue.getArticlesForToc().isEmpty()) {
            tocButton.setVisibility(View.GONE);
        }

        mGridView = view.findViewById(R.id.thumbnail_grid_view);
        mGridView.setNumColumns(Issue.GRID_PORTRAIT_COLUMNS);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setVerticalSpacing(Issue.GRID_CELL_SPACING);
        if (IssueReadingActivity.DEBUG_COLOR_VIEWS) {
            mGridView.setBackgroundColor(0x88ff0088);
        } else {
            mGridView.setBackgroundColor(0xff000000);
        }
        mGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mViewableSpreads.size();
            }

            @Override
            public Object getItem(final int position) {
                return mViewableSpreads.get(position);
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                final SpreadViewModel spread = mViewableSpreads.get(position);

                // Mode 1: grid thumbnail
                SpreadView spreadView = new SpreadView(getActivity(), 1, mSelectionColor, mBookmarksGateway, null, false);
                spreadView.setLayoutParams(new AbsListView.LayoutParams((int) mItemSize.width, (int) mItemSize.height));

                Orientation orientation = getOrientation();
                // Some spreads ask for landscape layout in the grid whatever the device
                // orientation.
                if (spread.getShouldUseLandscapeLayoutForThumbnails()) {
                    orientation = Orientation.LANDSCAPE;
                }
                spreadView.setForceOnePageLayout(false);
                spreadView.set(spread, orientation, false);
                // Each page inside a thumbnail gets its own tap handler, so the listener learns
                // which page was tapped, not only which spread.
                for (PageView pageView : spreadView.getPageViews()) {
                    pageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            Log.info("Tapped on pageView " + view);
                            if (view instanceof PageView && mListener != null) {
                                mListener.thumbnailGridFragmentOnTap(ThumbnailGridFragment.this, ((PageView) view).getPage());
                            }
                        }
                    });
                }

                boolean spreadSelected;
                // The highlight follows the spread chosen in onCreate, not the one scrolled to, so
                // it stays on the starting spread while scrolling.
                if (spread.getIndexInIssue() == mInitialSpread.getIndexInIssue()) {
                    spreadSelected = true;
                } else {
                    spreadSelected = false;
                }
                spreadView.setSelected(spreadSelected);

                return spreadView;
            }
        });

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                // Visible pages are recomputed only once scrolling stops, not on every scroll
                // frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    visibleSpreadsChanged();
                }
            }
        });

        mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(final View v, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
                // Reports the initial visible range after the grid's first layout, then
                // unregisters so later layout passes do not repeat it.
                visibleSpreadsChanged();
                mGridView.removeOnLayoutChangeListener(this);
            }
        });

        if (mCurrentSpread != null) {
            int position = mViewableSpreads.indexOf(mCurrentSpread);
            if (position != -1) {
                // In touch mode the grid jumps straight to the start spread; otherwise it scrolls
                // there with the cell spacing as top offset and a duration of 0.
                if (mGridView.isInTouchMode()) {
                    mGridView.setSelection(position);
                } else {
                    mGridView.smoothScrollToPositionFromTop(position, Issue.GRID_CELL_SPACING, 0);
                }
            }
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mRuleEngine != null) {
            // Switches the RuleEngine to the grid view mode each time the fragment becomes
            // visible; mRuleEngine is null when onCreate returned early.
            mRuleEngine.setViewMode(RuleEngine.ViewMode.TOC_GRID);
        }
    }

    //endregion

    public void setBookmarksGateway(final BookmarksGateway bookmarksGateway) {
        mBookmarksGateway = bookmarksGateway;
    }

    public void setListener(final Listener listener) {
        mListener = listener;
    }

    public void updateOrientation() {
        // mIssue is null when onCreate stopped early, and then orientation and item size stay
        // unchanged.
        if (mIssue == null) {
            Log.error("Issue is not set.");
        } else {
            Display display = AndroidVersionUtils.display(getActivity());
            // Orientation is derived from the display, the current configuration and the issue by
            // the pager adapter's helper, and the thumbnail size follows from that orientation.
            mOrientation = PagesPagerAdapter.orientationForIssue(display, getActivity().getResources().getConfiguration(), mIssue);

            mItemSize = mIssue.sizeOfGridThumbnailInOrientation(mOrientation);
        }
    }

    /**
     * Implemented by the host to open a tapped page and to toggle the table of contents.
     */
    public interface Listener {
        void thumbnailGridFragmentOnTap(ThumbnailGridFragment sender, PageViewModel page);
        void onToggleToc(View view);
    }
}
