/*
 * Holds the reader's process-wide singleton, which configureInstance builds once on the main
 * thread, wiring screen metrics, image caches, a rule engine, a loading factory with its download
 * queue, and an image render queue; getInstance then hands it out. Library issues are created,
 * loaded or deleted through it, and each issue's rendering lifecycle is registered with or removed
 * from the shared rule engine along the way. Loading reads metadata on a file-system executor and
 * reports the result back on the main thread. It also maps random identifiers to presentation
 * info, and each info fans analytics events out to client listeners. A separate, lazily created
 * key-value store keeps global parameters in the cache directory.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.editions.CrosswordsConfig;
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Maggio {
    public static final String ACTION_CLOSE_EDITION = "close_edition";
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";
    /**
     * Set only by configureInstance and cleared only by invalidateInstance; getInstance throws
     * while it is null.
     */
    private static Maggio INSTANCE = null;
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";
    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";
    /**
     * Static and independent of INSTANCE, so it is created once by getGlobalKeyValueStore and
     * survives invalidateInstance.
     */
    private static KeyValueStore mKeyValueStore;
    private AdManager mAdManager;
    private BookmarksGateway mBookmarksGateway;
    private EditionsReaderConfiguration mEditionsReaderConfiguration;
    /**
     * configureInstance supplies a single-thread executor, so metadata loads queued by
     * loadLibraryIssue run one at a time in submission order; the same executor is shared with the
     * factory and every LibraryIssue.
     */
    private Executor mFileSystemExecutor;
    private Factory mFactory;
    /**
     * Keyed by the UUID strings that insertNewPresentationInfo generates; an entry stays until
     * deletePresentationInfo removes it.
     */
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;
    private ImageCacheManager mImageCacheManager;
    private ImageRenderQueue mImageRenderQueue;
    private RuleEngine mRuleEngine;

    /**
     * For each loadLibraryIssue call, exactly one of these methods is invoked, and always on the
     * main thread.
     */
    public interface LibraryIssueAdditionListener {
        void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File basePath, Exception e);

        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File basePath);
    }

    /**
     * Must run on the main thread, which the assertion checks. Throws IllegalStateException if
     * either network permission is missing, so a failed construction leaves INSTANCE null.
     */
    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display display, Context context, UrlDownloadFactory urlDownloadFactory) {
        System.out.println("Maggio version 202412004");
        Assertions.assertMainThread();
        this.mEditionsReaderConfiguration = new EditionsReaderConfiguration(false, new CrosswordsConfig(false, null), false);
        // A result of 0 is PackageManager.PERMISSION_GRANTED; any other result aborts
        // construction.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != 0) {
            throw new IllegalStateException("Maggio requires permission 'android.permission.INTERNET'.");
        }
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
            throw new IllegalStateException("Maggio requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }
        long maxMemory = Runtime.getRuntime().maxMemory();
        DisplayResolution displayResolution = new DisplayResolution(display, context);
        int portraitScreenWidth = displayResolution.portraitScreenWidth;
        int portraitScreenHeight = displayResolution.portraitScreenHeight;
        int landscapeScreenWidth = displayResolution.landscapeScreenWidth;
        int landscapeScreenHeight = displayResolution.landscapeScreenHeight;
        // Dividing the heap limit in bytes by 1024 twice gives whole MiB. For example, 201326592
        // bytes becomes 192, which passes true; 536870912 becomes 512, which passes false.
        MaggioGlobals.CANVAS.setDeviceInfo(maxMemory / 1024 / 1024 < 256, displayResolution);
        // Issue.configure is static, so this display environment applies to issues created from
        // now on.
        Issue.configure(new DisplayEnvironment(portraitScreenWidth, portraitScreenHeight, landscapeScreenWidth, landscapeScreenHeight, maxMemory, Helpers.getDeviceDpi(context)));
        this.mAdManager = adManager;
        // The ad manager is switched to slot ads before the factory and the library issues receive
        // it.
        adManager.setUsesSlotAds();
        this.mFileSystemExecutor = fileSystemExecutor;
        // Caches 1 and 2 set up here are the ones getImageCache looks up by the same number.
        this.mImageCacheManager = new ImageCacheManager(2);
        this.mImageCacheManager.setUpCache(1, 0.05f);
        this.mImageCacheManager.setUpCache(2, 0.1f);
        this.mRuleEngine = new RuleEngine();
        // The factory shares the rule engine and the file-system executor with the rest of the
        // instance, and its download queue is built from the networking factory that
        // configureInstance passes in.
        this.mFactory = new Factory(this.mRuleEngine, this.mAdManager, new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, urlDownloadFactory), fileSystemExecutor);
        // The render queue uses the same rule engine that library-issue lifecycles are registered
        // with.
        this.mImageRenderQueue = new ImageRenderQueue(context, this.mRuleEngine, Helpers.getDisplayDpiScaleCeiled(context));
        this.mIssuePresentationInfoMap = new HashMap<>();
    }

    /**
     * A second call does not rebuild anything; it only records a breadcrumb, and the new display
     * and context are ignored. To build a fresh instance, call invalidateInstance first.
     */
    public static void configureInstance(AdManager adManager, Display display, Context context) {
        if (INSTANCE != null) {
            RichieErrorReporting.INSTANCE.addBreadcrumb("Maggio instance already configured");
        } else {
            INSTANCE = new Maggio(adManager, Executors.newSingleThreadExecutor(), display, context, AdsPrivateApi.getAppdataNetworking(adManager));
        }
    }

    /**
     * Locks on Maggio.class, so concurrent first calls create only one store. The context is used
     * only on the first call, and later calls return the same store whatever context they pass.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(Context context) {
        KeyValueStore keyValueStore;
        synchronized (Maggio.class) {
            if (mKeyValueStore == null) {
                mKeyValueStore = new KeyValueStore(getGlobalParametersStoreFile(context), Executors.newSingleThreadExecutor(), new NormalClock());
            }
            keyValueStore = mKeyValueStore;
        }
        return keyValueStore;
    }

    private static File getGlobalParametersStoreFile(Context context) {
        // The file sits in the app cache directory, which Android may clear when storage runs low,
        // so the store must cope with the file being absent.
        return new File(context.getCacheDir(), "maggio-globalparameters.json");
    }

    public static Maggio getInstance() {
        Maggio maggio = INSTANCE;
        if (maggio != null) {
            return maggio;
        }
        throw new IllegalStateException("Instance not configured");
    }

    /**
     * Only drops the reference: the old instance's executor, caches and presentation map are not
     * touched, and the global key-value store stays as it is.
     */
    public static void invalidateInstance() {
        INSTANCE = null;
    }

    public static boolean isInstanceConfigured() {
        return INSTANCE != null;
    }

    /**
     * Builds the issue synchronously without loading metadata, unlike loadLibraryIssue. An empty
     * ID throws IllegalArgumentException, and a null ID throws NullPointerException from length().
     */
    public LibraryIssue createLibraryIssue(String issueID, File file) {
        if (issueID.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }
        IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
        // create may return null, in which case no lifecycle listener is registered and the issue
        // receives null.
        if (renderingLifecycle != null) {
            this.mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
        }
        return new LibraryIssue(issueID, file, this.mAdManager, this.mFactory, this.mFileSystemExecutor, renderingLifecycle, this.mEditionsReaderConfiguration);
    }

    /**
     * Order matters: the issue is told it will be deleted, and its base path is captured before
     * invalidate. The lifecycle listener is then unregistered, and the directory is deleted
     * synchronously on the calling thread.
     */
    public void deleteLibraryIssue(LibraryIssue libraryIssue) {
        libraryIssue.willBeDeleted();
        File basePath = libraryIssue.getBasePath();
        libraryIssue.invalidate();
        // The listener is expected to be the IssueRenderingLifecycle handed to the LibraryIssue
        // constructor; any other type throws ClassCastException here.
        IssueRenderingLifecycle issueRenderingLifecycle = (IssueRenderingLifecycle) libraryIssue.getCommonBitmapManagerInfoLoadListener();
        if (issueRenderingLifecycle != null) {
            this.mRuleEngine.removeRenderingLifecycleListener(issueRenderingLifecycle);
        }
        if (basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    /**
     * An unknown identifier is a no-op. For a known one, clearing the listeners means any
     * analytics facade handed out earlier forwards to nobody.
     */
    public void deletePresentationInfo(String identifier) {
        IssuePresentationInfo removedInfo = this.mIssuePresentationInfoMap.remove(identifier);
        if (removedInfo != null) {
            removedInfo.removeAnalyticsListeners();
        }
    }

    public AdManager getAdManager() {
        return this.mAdManager;
    }

    public BookmarksGateway getBookmarksGateway() {
        return this.mBookmarksGateway;
    }

    public EditionsReaderConfiguration getEditionsReaderConfiguration() {
        return this.mEditionsReaderConfiguration;
    }

    public ImageCache getImageCache(int i) {
        return this.mImageCacheManager.getCache(i);
    }

    public ImageCacheManager getImageCacheManager() {
        return this.mImageCacheManager;
    }

    public ImageRenderQueue getImageRenderQueue() {
        return this.mImageRenderQueue;
    }

    /**
     * Returns null for an unknown identifier after logging an error, so callers must handle null.
     */
    public IssuePresentationInfo getPresentationInfo(String identifier) {
        IssuePresentationInfo issuePresentationInfo = this.mIssuePresentationInfoMap.get(identifier);
        if (issuePresentationInfo == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return issuePresentationInfo;
    }

    public RuleEngine getRuleEngine() {
        return this.mRuleEngine;
    }

    /**
     * Each info can be inserted only once, since a non-null identifier throws. The identifier is
     * set before the put, so the stored object already knows its key.
     */
    public String insertNewPresentationInfo(IssuePresentationInfo issuePresentationInfo) {
        if (issuePresentationInfo.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }
        String uuid = UUID.randomUUID().toString();
        issuePresentationInfo.setIdentifier(uuid);
        this.mIssuePresentationInfoMap.put(uuid, issuePresentationInfo);
        return uuid;
    }

    /**
     * Runs in two steps: on the file-system executor, the issue is built and its metadata loaded;
     * then on the main looper, the lifecycle is registered and the listener is told the outcome.
     * The lifecycle is registered whether or not loading succeeded. On failure the issue is
     * cancelled and invalidated, but nothing under file is deleted here.
     */
    public void loadLibraryIssue(String issueID, File file, LibraryIssueAdditionListener libraryIssueAdditionListener) {
        // Metadata is loaded on the file system executor, the result is delivered on the main thread
        this.mFileSystemExecutor.execute(() -> {
            IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
            LibraryIssue libraryIssue = new LibraryIssue(issueID, file, this.mAdManager, this.mFactory, this.mFileSystemExecutor, renderingLifecycle, this.mEditionsReaderConfiguration);
            // loadMetadata reports failure by returning the exception rather than throwing it;
            // null means success.
            Exception e = libraryIssue.loadMetadata();
            // Posting to the main looper keeps rule-engine changes and listener callbacks on the
            // main thread, which the assertion inside checks.
            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();
                if (renderingLifecycle != null) {
                    this.mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
                }
                if (e == null) {
                    libraryIssueAdditionListener.onLoadedLibraryIssue(this, libraryIssue, file);
                } else {
                    libraryIssue.cancel();
                    libraryIssue.willBeDeleted();
                    libraryIssue.invalidate();
                    libraryIssueAdditionListener.onFailedLoadingLibraryIssue(this, issueID, file, e);
                }
            });
        });
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        this.mBookmarksGateway = bookmarksGateway;
    }

    public void setEditionsReaderConfiguration(EditionsReaderConfiguration editionsReaderConfiguration) {
        this.mEditionsReaderConfiguration = editionsReaderConfiguration;
    }

    public static class IssuePresentationInfo {
        private AnalyticsListener mAnalyticsListenerFacade;
        /**
         * The issue and product tag are read at call time, so a later setProductTag is reflected
         * in events sent afterwards.
         */
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
            @Override // fi.selbenix.maggio.reader.AnalyticsListener.AnalyticsInfo
            public String getIssueID() {
                return IssuePresentationInfo.this.mIssue.getID();
            }

            @Override // fi.selbenix.maggio.reader.AnalyticsListener.AnalyticsInfo
            public String getIssueTitle() {
                return IssuePresentationInfo.this.mIssue.getTitle();
            }

            @Override // fi.selbenix.maggio.reader.AnalyticsListener.AnalyticsInfo
            public String getProductName() {
                return IssuePresentationInfo.this.mIssue.getProductName();
            }

            @Override // fi.selbenix.maggio.reader.AnalyticsListener.AnalyticsInfo
            public String getProductTag() {
                return IssuePresentationInfo.this.mProductTag;
            }
        };
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        private String mIdentifier;
        private final IssueViewModel mIssue;
        private String mProductTag;

        public IssuePresentationInfo(IssueViewModel issueViewModel) {
            this.mIssue = issueViewModel;
        }

        public void addAnalyticsListener(AnalyticsListener analyticsListener) {
            this.mClientAnalyticsListeners.add(analyticsListener);
        }

        /**
         * Created on first call and then reused. It forwards each event to the client listeners in
         * the order they were added.
         */
        public AnalyticsListener getAnalyticsListener() {
            if (this.mAnalyticsListenerFacade == null) {
                this.mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onClosedTOC(AnalyticsListener.AnalyticsInfo analyticsInfo, String str) {
                        // The open and close table-of-contents events pass the caller's
                        // AnalyticsInfo through unchanged.
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onClosedTOC(analyticsInfo, str);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onDidStartFillingCrossword(AnalyticsListener.AnalyticsInfo analyticsInfo, int i, int i2, String str, String str2, String str3, String str4) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            // Every event except the two table-of-contents ones replaces the
                            // incoming AnalyticsInfo with this presentation's own, so listeners
                            // see this issue's ID, title, product name and tag.
                            analyticsListener.onDidStartFillingCrossword(IssuePresentationInfo.this.mAnalyticsInfo, i, i2, str, str2, str3, str4);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onDidStartReading(AnalyticsListener.AnalyticsInfo analyticsInfo) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onDidStartReading(IssuePresentationInfo.this.mAnalyticsInfo);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onIssueReadingActivityDestroy(AnalyticsListener.AnalyticsInfo analyticsInfo) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onIssueReadingActivityDestroy(IssuePresentationInfo.this.mAnalyticsInfo);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onLinkClicked(AnalyticsListener.AnalyticsInfo analyticsInfo, String str, String str2) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onLinkClicked(IssuePresentationInfo.this.mAnalyticsInfo, str, str2);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onNavigatedToPage(Activity activity, AnalyticsListener.AnalyticsInfo analyticsInfo, int i, int i2, int i3, String str, String str2, String str3, String str4, String str5, String str6) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onNavigatedToPage(activity, IssuePresentationInfo.this.mAnalyticsInfo, i, i2, i3, str, str2, str3, str4, str5, str6);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onNavigatedToThumbnailGrid(AnalyticsListener.AnalyticsInfo analyticsInfo, String str, String str2) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onNavigatedToThumbnailGrid(IssuePresentationInfo.this.mAnalyticsInfo, str, str2);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onOpenedTOC(AnalyticsListener.AnalyticsInfo analyticsInfo, String str) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onOpenedTOC(analyticsInfo, str);
                        }
                    }

                    @Override // fi.selbenix.maggio.reader.AnalyticsListener
                    public void onRotated(AnalyticsListener.AnalyticsInfo analyticsInfo, String str) {
                        for (AnalyticsListener analyticsListener : IssuePresentationInfo.this.mClientAnalyticsListeners) {
                            analyticsListener.onRotated(IssuePresentationInfo.this.mAnalyticsInfo, str);
                        }
                    }
                };
            }
            // Every call returns the same facade, so listeners added after it was handed out still
            // receive events.
            return this.mAnalyticsListenerFacade;
        }

        public String getIdentifier() {
            return this.mIdentifier;
        }

        public IssueViewModel getIssue() {
            return this.mIssue;
        }

        public String getProductTag() {
            return this.mProductTag;
        }

        /**
         * The facade and identifier stay in place, so events sent afterwards simply reach no
         * listener.
         */
        public void removeAnalyticsListeners() {
            this.mClientAnalyticsListeners.clear();
        }

        /**
         * insertNewPresentationInfo rejects an info whose identifier is already set, so setting
         * one here prevents inserting it.
         */
        public void setIdentifier(String str) {
            this.mIdentifier = str;
        }

        /**
         * mAnalyticsInfo reads this value on each event, so it can be set before or after
         * insertion.
         */
        public void setProductTag(String str) {
            this.mProductTag = str;
        }
    }
}
