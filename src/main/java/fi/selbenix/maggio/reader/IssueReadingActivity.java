/*
 * Runs the reader for one issue. onCreate looks up the issue's presentation info by the identifier
 * intent extra and locks the screen orientation to what the issue supports. It then builds the
 * drawer table of contents and adds a pages fragment to the content layout. The thumbnail grid
 * replaces the pages fragment on the back stack, and tapping a TOC entry or a thumbnail moves the
 * pages fragment to that page and pops the stack. Cleanup runs once, from onPause when finishing
 * or from onDestroy, and the orientation held in mOrientation feeds the rotation analytics.
 */
package fi.selbenix.maggio.reader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.jetbrains.annotations.NotNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.fragments.PagesPagerAdapter;
import fi.selbenix.maggio.reader.fragments.ThumbnailGridFragment;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.view.toc.TocViewManager;
import io.reactivex.disposables.CompositeDisposable;

public class IssueReadingActivity extends AppCompatActivity implements PagesFragment.GridButtonListener, ThumbnailGridFragment.Listener {
    public static boolean DEBUG_COLOR_VIEWS = false;

    // Intent extras
    static final String ENABLE_CROSSWORDS = "enable_crosswords";
    /**
     * Intent extra holding a message that is shown as a long toast when startup gives up and the
     * activity finishes.
     */
    static final String ERROR_MESSAGE_KEY = "errorMessage";

    /**
     * Tag used to look up an existing pages fragment, so repeated creation checks never add a
     * second one.
     */
    private static final String TAG_PAGES_FRAGMENT = "fragment_pages";

    private TocViewManager mTocViewManager;
    private PagesFragment mPagesFragment;
    /**
     * Both onPause (when finishing) and onDestroy call cleanUpOnFinish; this flag makes the second
     * call return at once.
     */
    private boolean mDidCleanUpOnFinish = false;
    private String mIssuePresentationIdentifier;
    private IssueViewModel mIssue;

    private RuleEngine mRuleEngine;
    /**
     * Stays null until the first updateOrientation; that null start is how the first recorded
     * orientation is told apart from a real rotation.
     */
    private Orientation mOrientation;
    private AnalyticsListener mAnalyticsListener;
    private ExternalEventReceiver mExternalEventReceiver;

    /**
     * Created lazily in onShowGridToc and reused each time the grid is opened again.
     */
    @Nullable private ThumbnailGridFragment mThumbnailGridFragment;
    /**
     * Holds the external event subscription made in onCreate; disposed during cleanup.
     */
    private final CompositeDisposable mDisposeBag = new CompositeDisposable();

    /**
     * Called from configureView, onStart and onConfigurationChanged, so the tag lookup is what
     * keeps these calls from stacking fragments. When a fragment already exists, mPagesFragment is
     * left as it was. With no issue, orientationForIssue returns null, which is not INVALID, so
     * that case counts as supported.
     */
    private void checkForCreatingFragment() {
        if (!this.isInSupportedOrientation()) {
            return;
        }
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final PagesFragment pagesFragment = (PagesFragment) fragmentManager.findFragmentByTag(TAG_PAGES_FRAGMENT);

        if (pagesFragment == null) {
            final PagesFragment newPagesFragment = PagesFragment.newInstance(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"),
                    getIntent().getBooleanExtra(ENABLE_CROSSWORDS, false)
            );
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.maggioReaderIssueContentLayout, newPagesFragment, TAG_PAGES_FRAGMENT);
            transaction.commit();
            // Runs the add synchronously, so the fragment is in the manager before its listener is
            // set and before the next tag lookup.
            fragmentManager.executePendingTransactions();

            mPagesFragment = newPagesFragment;
            mPagesFragment.setGridButtonListener(this);
        }
    }

    private void cleanUpOnFinish() {
        if (mDidCleanUpOnFinish) {
            return;
        }
        mDidCleanUpOnFinish = true;

        Log.debug("Performing cleanup.");

        if (mIssue != null) {
            mIssue.invalidateSlotAdFlights();
        }

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onIssueReadingActivityDestroy(getAnalyticsInfo());
        }

        // Touches the shared instance only when it is configured, because onCreate finishes early
        // without setup when it is not.
        if (Maggio.isInstanceConfigured()) {
            Maggio.getInstance().deletePresentationInfo(mIssuePresentationIdentifier);
            Maggio.getInstance().getImageCacheManager().clearAllCaches();
        }

        if (mRuleEngine != null) {
            // Undoes the currently-reading mark that onStart sets.
            mRuleEngine.setCurrentlyReadingIssue(null);
        }

        if (mExternalEventReceiver != null) {
            mExternalEventReceiver.onDestroy();
            mExternalEventReceiver = null;
        }
        // After disposal, onExternalEvent no longer receives events.
        mDisposeBag.dispose();
    }

    @SuppressLint("RtlHardcoded")
    private void configureView(final IssueViewModel issue) {
        setContentView(R.layout.activity_issue_reading);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.maggioReaderIssueReadingActivityDrawerLayout);
        final ListView tocListView = (ListView) findViewById(R.id.maggioReaderIssueTocListView);

        if ((drawerLayout == null) || (tocListView == null)) {
            throw new IllegalStateException("Views could not be fetched from XML");
        }

        // The resource flag picks a full-width drawer; otherwise the list is 320 dp wide,
        // converted to pixels for this display.
        int tocViewWidth = getResources().getBoolean(R.bool.fullWidthTocView) ? ViewGroup.LayoutParams.MATCH_PARENT : (int) Helpers.convertDpToPixels(this, 320.0f);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(tocViewWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // Uses LEFT rather than START, hence the RtlHardcoded suppression; the drawer stays on the
        // left edge whatever the layout direction.
        params.gravity = Gravity.LEFT;
        tocListView.setLayoutParams(params);

        mTocViewManager = new TocViewManager(tocListView, drawerLayout, new TocViewManager.Listener() {
            @Override
            public void onTocItemClicked(@NonNull final Page page) {
                // Maps the TOC page to the issue's page view model and jumps to it. Popping the
                // back stack also closes the thumbnail grid if it is showing.
                mPagesFragment.setCurrentPage(issue.getPage(page), "tap");
                getSupportFragmentManager().popBackStackImmediate();
            }
            @Override
            public void onTocOpened() {
                final AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onOpenedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }

            @Override
            public void onTocClosed() {
                final AnalyticsListener analyticsListener = getAnalyticsListener();
                if (analyticsListener != null) {
                    analyticsListener.onClosedTOC(getAnalyticsInfo(), getAnalyticsOrientation());
                }
            }
        });
        mTocViewManager.setTocList(issue.getArticlesForToc());

        // Must come after setContentView, because the fragment is added into a container from that
        // layout.
        checkForCreatingFragment();
    }

    /**
     * The toast appears only when the launcher supplied a message; the activity finishes either
     * way.
     */
    private void displayCustomErrorToastAndFinish() {
        final String errorMessage = getIntent().getStringExtra(ERROR_MESSAGE_KEY);
        if (errorMessage != null) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Each getter reads mIssue at call time instead of copying values now, and returns empty
     * strings while there is no issue.
     */
    private AnalyticsListener.AnalyticsInfo getAnalyticsInfo() {
        return new AnalyticsListener.AnalyticsInfo() {
            @NotNull
            @Override
            public String getIssueID() {
                if (mIssue == null) {
                    return "";
                } else {
                    return mIssue.getID();
                }
            }

            @NotNull
            @Override
            public String getIssueTitle() {
                if (mIssue == null) {
                    return "";
                } else {
                    return mIssue.getTitle();
                }
            }

            @NotNull
            @Override
            public String getProductName() {
                if (mIssue == null) {
                    return "";
                } else {
                    return mIssue.getProductName();
                }
            }

            @NotNull
            @Override
            public String getProductTag() {
                if (mIssue == null) {
                    return "";
                } else {
                    return mIssue.getProductTag();
                }
            }
        };
    }

    /**
     * Unlike mAnalyticsListener, this is fetched again on each call through the identifier extra,
     * and is null when no presentation info is registered under it.
     */
    private AnalyticsListener getAnalyticsListener() {
        final Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        if (presentationInfo != null) {
            return presentationInfo.getAnalyticsListener();
        } else {
            return null;
        }
    }

    /**
     * Both INVALID and a null orientation map to "unknown".
     */
    private String getAnalyticsOrientation() {
        if (mOrientation == Orientation.PORTRAIT) {
            return "portrait";
        } else if (mOrientation == Orientation.LANDSCAPE) {
            return "landscape";
        } else {
            return "unknown";
        }
    }

    private boolean isInSupportedOrientation() {
        return this.orientationForIssue() != Orientation.INVALID;
    }

    private void onExternalEvent(ExternalEvent event) throws Exception {
        if (event instanceof ExternalEvent.CloseEdition) {
            finish();
        }
    }

    /**
     * Returns null until mIssue is set; otherwise the pager adapter works out the orientation from
     * the current display, the configuration and the issue.
     */
    private Orientation orientationForIssue() {
        if (mIssue != null) {
            Display display = AndroidVersionUtils.display(this);
            Configuration configuration = getResources().getConfiguration();
            return PagesPagerAdapter.orientationForIssue(display, configuration, mIssue);
        }

        return null;
    }

    /**
     * The first change, away from null, only records the starting state. Later changes report a
     * rotation: PORTRAIT to LANDSCAPE calls onRotated with "landscape", while null to PORTRAIT
     * reports nothing.
     */
    private void updateOrientation() {
        final Orientation currentOrientation = orientationForIssue();
        if (mOrientation != currentOrientation) {
            final boolean first = (mOrientation == null);
            mOrientation = currentOrientation;
            if (!first && getAnalyticsListener() != null) {
                getAnalyticsListener().onRotated(getAnalyticsInfo(), getAnalyticsOrientation());
            }
        }
    }

    // Lifecycle
    // ---------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.info("onConfigurationChanged to orientation " + newConfig.orientation);
        super.onConfigurationChanged(newConfig);

        // A finishing activity skips fragment creation and orientation tracking.
        if (isFinishing()) {
            return;
        }

        this.checkForCreatingFragment();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        updateOrientation();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() only marks the activity; super.onCreate must still run, and the isFinishing
        // check right after it then returns. Restored instances are not rebuilt.
        if (savedInstanceState != null || !Maggio.isInstanceConfigured()) {
            Log.debug("restored from previous instance (not yet supported) or Maggio not configured, finishing");
            finish();
        }

        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        mIssuePresentationIdentifier = getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier");
        if (mIssuePresentationIdentifier == null) {
            Log.error("Presentation info identifier is null.");
            displayCustomErrorToastAndFinish();
            return;
        }

        Maggio.IssuePresentationInfo presentationInfo = Maggio.getInstance().getPresentationInfo(mIssuePresentationIdentifier);
        if (presentationInfo == null) {
            Log.error("Cannot find presentation info for identifier '" + mIssuePresentationIdentifier + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }

        final IssueViewModel issue = presentationInfo.getIssue();

        mIssue = issue;
        mRuleEngine = Maggio.getInstance().getRuleEngine();
        mAnalyticsListener = presentationInfo.getAnalyticsListener();
        // The product tag is stored before the issue null check, so it is set even when startup
        // then fails.
        presentationInfo.setProductTag(getIntent().getStringExtra("ProductTag"));

        if (mIssue == null) {
            Log.error("Issue is null");
            displayCustomErrorToastAndFinish();
            return;
        }

        // Breadcrumbs attach the issue's identity to any later error report.
        RichieErrorReporting.INSTANCE.addBreadcrumb("Issue id: " + issue.getGuid());
        RichieErrorReporting.INSTANCE.addBreadcrumb("Issue title: " + issue.getTitle());
        RichieErrorReporting.INSTANCE.addBreadcrumb("Issue product name: " + issue.getProductName());

        // Both orientations, or portrait with a spread layout, leave the orientation unspecified.
        // For example, portrait true, landscape false and spread true gives unspecified. Portrait
        // alone gives sensor portrait, landscape alone gives sensor landscape, and neither
        // finishes with an error.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        if ((mIssue.supportsPortrait() && mIssue.supportsLandscape()) ||
                (mIssue.supportsPortrait() && mIssue.usesSpreadLayout())) {

            // do nothing. Unspecified (aka whatever the system wants) means that all orientations are supported
        } else if (mIssue.supportsPortrait()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        } else if (mIssue.supportsLandscape()) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else {
            Log.error("Issue doesn't seem to support any orientation '" + mIssue + "'.");
            displayCustomErrorToastAndFinish();
            return;
        }
        setRequestedOrientation(orientation);

        configureView(mIssue);
        // Runs after configureView, while mOrientation is still null, so the starting orientation
        // is recorded without a rotation event.
        updateOrientation();

        if (mAnalyticsListener != null) {
            mAnalyticsListener.onDidStartReading(getAnalyticsInfo());
        }

        mExternalEventReceiver = new ExternalEventReceiver(this);
        // The method reference fits RxJava's Consumer, whose accept may throw, which is why
        // onExternalEvent declares Exception; a CloseEdition event finishes the activity.
        mDisposeBag.add(mExternalEventReceiver.getEvents().subscribe(this::onExternalEvent));
    }

    @Override
    public void onDestroy() {
        // References to both fragments are dropped before cleanup.
        mPagesFragment = null;
        mThumbnailGridFragment = null;

        this.cleanUpOnFinish();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.warn("onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();

        Maggio.getInstance().getImageCacheManager().clearAllCaches();

        // When finishing, cleanup can run here before onDestroy; the flag in cleanUpOnFinish stops
        // it running twice.
        if (isFinishing()) {
            cleanUpOnFinish();
        }
    }

    @Override
    public void onShowGridToc(View srcView) {
        Log.info("Tapped '" + srcView + "'.");

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment existingFragment = fragmentManager.findFragmentById(R.id.maggioReaderIssueContentLayout);
        // Opening the grid while it already fills the content layout is treated as an illegal
        // state.
        if (existingFragment instanceof ThumbnailGridFragment) {
            throw new IllegalStateException("Thumbnail grid fragment already exists");
        }

        if (mThumbnailGridFragment == null) {
            mThumbnailGridFragment = new ThumbnailGridFragment();
        }

        // Falls back to the issue's first page when the pager reports none; with no page at all,
        // currentPageIndex is left out of the arguments.
        PageViewModel currentPage = mPagesFragment.getCurrentPage();
        if (currentPage == null && mIssue != null) {
            currentPage = mIssue.getPage(0);
        }

        Bundle arguments = new Bundle();
        arguments.putString("MaggioReaderIssuePresentationIdentifier", getIntent().getStringExtra("MaggioReaderIssuePresentationIdentifier"));
        // Uses the spread selection colour from the intent if present, otherwise the colour
        // resource default.
        arguments.putInt(
                "MaggioSpreadSelectionColor",
                getIntent().getIntExtra(
                        "MaggioSpreadSelectionColor",
                        ContextCompat.getColor(this, R.color.maggio_default_spread_selection_color)));

        if (currentPage != null) {
            arguments.putInt("currentPageIndex", currentPage.getIndexInIssue());
        }

        mThumbnailGridFragment.setArguments(arguments);
        mThumbnailGridFragment.setListener(this);
        mThumbnailGridFragment.setBookmarksGateway(Maggio.getInstance().getBookmarksGateway());

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Replace plus addToBackStack lets back navigation or popBackStackImmediate bring the
        // pages fragment back.
        transaction.replace(R.id.maggioReaderIssueContentLayout, mThumbnailGridFragment, "thumbnails");
        transaction.addToBackStack("Thumbnails");

        transaction.commit();
        fragmentManager.executePendingTransactions();

        if (getAnalyticsListener() != null) {
            this.getAnalyticsListener().onNavigatedToThumbnailGrid(getAnalyticsInfo(), "tap", getAnalyticsOrientation());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Marks this issue as the one being read; cleanup clears the mark.
        if (mRuleEngine != null && mIssue != null) {
            mRuleEngine.setCurrentlyReadingIssue(mIssue.getID());
        }

        checkForCreatingFragment();
    }

    @Override
    public void onToggleToc(View sender) {
        // Does nothing if there is no TOC manager or the drawer cannot open. Opening positions the
        // list at the current page's index, falling back to the first page; when no page is found,
        // the drawer stays closed.
        if (mTocViewManager != null) {
            if (!mTocViewManager.canDrawerOpen()) {
                return;
            }

            if (!mTocViewManager.isDrawerOpen()) {
                PageViewModel currentPage = mPagesFragment.getCurrentPage();
                if (currentPage == null && mIssue != null) {
                    currentPage = mIssue.getPage(0);
                }
                if (currentPage != null) {
                    mTocViewManager.openDrawer(currentPage.getIndexInIssue());
                }
            } else {
                mTocViewManager.closeDrawer();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.warn("onTrimMemory, level: " + level);
        super.onTrimMemory(level);

        // Image caches are cleared on every trim level, not only the severe ones.
        Maggio.getInstance().getImageCacheManager().clearAllCaches();
    }

    @Override
    public void thumbnailGridFragmentOnTap(ThumbnailGridFragment fragment, PageViewModel page) {
        // Moves the pager to the tapped page, then pops the grid off the back stack so the pages
        // fragment shows again.
        mPagesFragment.setCurrentPage(page, "tap");
        this.getSupportFragmentManager().popBackStackImmediate();
    }
}
