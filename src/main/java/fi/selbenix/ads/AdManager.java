/*
 * Entry point of the ads library. A single instance, normally built through create(), checks
 * permissions, sets up a per-application data directory and wires together ad state loading, ad
 * package downloads, MRAID script management, analytics upload and a persisted parameter store. Ad
 * states load asynchronously from construction onward, and many public calls block in waitForInit
 * until that load finishes and AdOperations exists. Slot ads stay off until setUsesSlotAds or a
 * first flight lookup starts them. Collaborators report load progress through the post* methods,
 * which deliver to snapshot copies of the listener lists on the main thread, while foreground and
 * background transitions drive refreshes and pause or resume analytics upload.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AdManager is for downloading and managing ads. Most methods of this class should be called
 * from the main thread. No methods of PersistentListener and SlotListener will be called in any
 * other thread than the main thread.
 */
public final class AdManager extends AdManagerInternal implements AdLoading,
        AdManagerListening, SlotAds {

    /**
     * Version of the slot ad selector.
     */
    private static final int AD_SELECTOR_VERSION = 2;

    /**
     * Used as the API base unless the TEST_RUNNER_SERVER_URL system property is set; see
     * getBaseUrl.
     */
    private static final String BASE_URL_STRING = "https://data.adsvendor.example/";

    /**
     * Process-wide singleton, typed as AdManagerInternal so tests can inject a substitute. The
     * real constructor refuses to run while it is non-null.
     */
    private static AdManagerInternal INSTANCE;

    /**
     * Single background thread shared by the MRAID manager, analytics uploader, parameter store
     * and slot ad files, so their background work runs one task at a time in submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Context mContext;
    private final String mApplicationIdentifier;
    private final ApplicationLifecycle mApplicationLifecycle;
    private final MraidManager mMraidManager;
    private final RichieMraidEventProcessor mEventProcessor;
    private final MraidFiles mMraidFiles;
    private final AppdataNetworking mAppdataNetworking;
    private final KeyValueStore mGlobalParametersStore;
    /**
     * Every listener notification is posted through this handler, so callbacks run on the main
     * thread whatever thread the post* method was called from.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final AnalyticsUploader mAnalyticsUploader;
    /**
     * MRAID native request queue, created without the networking instance that the packages queue
     * receives.
     */
    private final IUrlDownloadQueue mNativeRequestQueue;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    @NonNull private final File mBaseDir;
    private final ConnectivityManager mConnectivityManager;
    /**
     * In-memory index of ads per container directory, filled asynchronously by
     * initializeAdOperations.
     */
    private final AdStates mAdStates = new AdStates();
    /**
     * Stays null until the AdStates load completes. Callers check it after waitForInit and log an
     * internal error if it is still null.
     */
    private AdOperations mAdOperations;

    /**
     * Null until slot ads are enabled; refresh, isDownloadingSlotAds and invalidateSlotAdFlight
     * skip slot work while it is null.
     */
    private SlotAdManager mSlotAdManager;
    private boolean mTesting_isDownloadingSlotAds;
    /**
     * Volatile because the AdStates completion callback sets it, while waitForInit polls it from
     * the calling thread.
     */
    private volatile boolean mInitializationDone;
    /**
     * Plain ArrayLists guarded by main-thread assertions on add and remove. Duplicates are
     * allowed, so a listener added twice is notified twice per event.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();

    /**
     * Test-only constructor: every injected collaborator stays null, initialization never starts
     * and the singleton is not registered. The flag forces isDownloadingSlotAds to report true.
     */
    public AdManager(boolean testing_isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mContext = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mNativeRequestQueue = null;
        mTesting_isDownloadingSlotAds = testing_isDownloadingSlotAds;
    }

    public AdManager(Context applicationContext, String applicationIdentifier, File dataDir, AppdataNetworking appdataNetworking) {
        // Each step below can throw before construction completes, but INSTANCE is assigned first,
        // so the single-instance check sees this object even when a later validation fails.
        RxJavaUtils.setUndeliverableExceptionHandler();
        if (INSTANCE != null) {
            throw new IllegalStateException("Only one instance of AdManager is supported.");
        }
        INSTANCE = this;
        System.out.println("Richie Ads version 202412004");

        mAppdataNetworking = appdataNetworking;

        // The listener lists and lifecycle setup assume main-thread construction; the assertion
        // fires before the identifier or permissions are checked.
        Assertions.assertMainThread();
        if (TextUtils.isEmpty(applicationIdentifier)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }
        if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException(String.format(
                    "Richie requires permission '%s'.",
                    Manifest.permission.INTERNET));
        }
        if (applicationContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException(String.format("Richie requires permission '%s'.", Manifest.permission.ACCESS_NETWORK_STATE));
        }
        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        mContext = applicationContext;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = dataDir;
        ApplicationLifecycle.Callbacks applicationLifeCycleListener = new ApplicationLifecycleListener();
        mApplicationLifecycle = new ApplicationLifecycle(applicationLifeCycleListener);
        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", mContext, appdataNetworking);

        // The base directory is created before AdStates starts loading from it.
        configureDirectories();
        initializeAdOperations();

        // MRAID files live in the base directory under the library version and the given
        // extension; the manager downloads them on the shared executor.
        mMraidFiles = new MraidFiles(mBaseDir, "202412004", ".mraid.js");
        mMraidManager = new MraidManager(getBaseUrl(), "202412004", mBaseDir, mExecutor, appdataNetworking, mMraidFiles);
        // Both the token endpoint and the event upload endpoint hang off this analytics path on
        // the current base URL.
        String endpoint = getBaseUrl() + "analytics-upload";
        AnalyticsUserTokenDownloader userTokenDownloader = new AnalyticsUserTokenDownloader(endpoint + "/v1/new-token", appdataNetworking);
        File analyticsCacheFile = new File(mBaseDir, "analyticscache.json");
        NormalClock clock = new NormalClock();
        mAnalyticsUploader = new AnalyticsUploader(applicationIdentifier, userTokenDownloader, UiThreadExecutor.INSTANCE, mExecutor, endpoint + "/v2/events", appdataNetworking);
        // Analytics upload starts here, then the lifecycle listener pauses and resumes it on
        // background and foreground transitions.
        mAnalyticsUploader.start(mContext);
        File globalParametersFile = new File(mBaseDir, "persisted_ad_parameters.json");
        // Global ad parameters persist to a JSON file in the base directory, with writes scheduled
        // on the shared executor.
        mGlobalParametersStore = new KeyValueStore(globalParametersFile, mExecutor, clock);
        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", mContext);
        MraidNativeRequest mraidNativeRequest = new MraidNativeRequest(mNativeRequestQueue);
        // The event processor shares the analytics uploader and the parameter store with this
        // class, so MRAID events and the public analytics and parameter methods write to the same
        // places.
        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, mraidNativeRequest);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // When the app is already in the foreground at construction, the foreground handler runs
        // directly, so the first refresh and analytics resume don't wait for a lifecycle
        // transition.
        if (!mApplicationLifecycle.getAppInBackground()) {
            applicationLifeCycleListener.onAppToForeground();
        }
    }

    @NonNull
    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    @NonNull
    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    /**
     * Maps a storage option to the library's per-application subdirectory under internal files
     * storage or the SD card files directory. EXTERNAL throws when no SD card directory exists.
     */
    private static File baseDirForStorageOption(Context context, String applicationIdentifier, StorageOption option) {
        switch (option) {
            case INTERNAL:
                return getRichieAdsDataDir(context.getFilesDir(), applicationIdentifier);
            case EXTERNAL:
                File sdDir = StorageOption.sdCardFilesDir(context);
                if (sdDir != null) {
                    return getRichieAdsDataDir(sdDir, applicationIdentifier);
                }
                throw new IllegalArgumentException("SD card not found");
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    // Deletes data left in the other storage location, in the background
    private static void checkForExistingDataAndDeleteIfNeeded(Context applicationContext, String applicationIdentifier, StorageOption storageOption) {
        // Runs on the filesystem executor, so create() returns before the deletion finishes. An
        // exception thrown here surfaces on that background thread, not in the caller.
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            // Picks the location opposite to the chosen one: INTERNAL with an SD card present
            // cleans EXTERNAL, INTERNAL without one stops early, and EXTERNAL keeps finalOption at
            // INTERNAL and cleans internal storage.
            StorageOption finalOption = StorageOption.INTERNAL;
            if (storageOption == StorageOption.INTERNAL) {
                if (StorageOption.sdCardFilesDir(applicationContext) != null) {
                    finalOption = StorageOption.EXTERNAL;
                } else {
                    Log.debug("No SD card in device.");
                    return;
                }
            } else if (storageOption != StorageOption.EXTERNAL) {
                throw new IllegalArgumentException("Invalid data dir location");
            }
            // Only the directory of the unused option is deleted; data in the chosen location is
            // left in place.
            File oldDataDir = baseDirForStorageOption(applicationContext, applicationIdentifier, finalOption);
            if (oldDataDir.exists()) {
                Log.debug("Old data dir found at '" + oldDataDir + "', deleting...");
                if (Helpers.deleteDirectory(oldDataDir)) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    /**
     * mkdir creates only the last path segment, so the parent must already exist. A failed
     * creation is logged as a warning, and construction goes on.
     */
    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    /**
     * Returns base url to be used as the API server.
     */
    private static String getBaseUrl() {
        // A system property overrides the built-in base URL, which lets a test runner point every
        // endpoint (MRAID, analytics, slot selector) at another server.
        String url = System.getProperty("TEST_RUNNER_SERVER_URL");
        return (url != null) ? url : BASE_URL_STRING;
    }

    /**
     * Older data location under the cache directory. Only reset() uses it, to delete it.
     */
    private static File getLegacyRichieDataDir(Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    private static File getRichieAdsDataDir(File baseDir, String applicationIdentifier) {
        return new File(baseDir, "RichieAds-" + applicationIdentifier);
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    @Nullable
    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    /**
     * Returns the current instance of {@link AdManager} or throws
     * {@link IllegalStateException} if {@link #create(Context, String)}
     * has not been called.
     *
     * @return Current instance of AdManager.
     */
    @NonNull
    public static AdManagerInternal getInstance() {
        // Returns whatever was last registered, whether by the constructor or by
        // injectAdManagerInternal.
        if (INSTANCE != null) {
            return INSTANCE;
        }
        throw new IllegalStateException("AdManager not initialized");
    }

    @Nullable
    @Override
    public Ad getAd(@NonNull String adIdentifier, @NonNull File containerDirectory) {
        // Blocks until AdStates finishes loading. The null check below covers the case where the
        // flag is set but the operations object is missing.
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
        return mAdOperations.getAd(adIdentifier, containerDirectory);
    }

    @Override
    public void deleteAd(@NonNull String adIdentifier, @NonNull File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        mAdOperations.deleteAd(adIdentifier, containerDirectory);
    }

    @Override
    public boolean copyMraid(@NonNull String adPackageIdentifier, @NonNull File outputDirectory) {
        Log.debug("Copying MRAID...");

        // The source is the MRAID script cached by MraidFiles. It is copied into a subdirectory
        // named after the package, e.g. package "p1" under output "/x" gives "/x/p1/mraid.js".
        File sourceFile = getMraidFile();
        File destinationFile = new File(outputDirectory, adPackageIdentifier + File.separator + "mraid.js");

        // A missing source or a failed copy returns false with a warning instead of throwing, so
        // callers must check the result.
        if (!sourceFile.exists()) {
            Log.warn("Could not find MRAID from " + sourceFile.getPath());
            return false;
        }

        if (!Helpers.copyFile(sourceFile, destinationFile)) {
            Log.warn("Could not copy MRAID to " + destinationFile.getPath());
            return false;
        }

        return true;
    }

    /**
     * Returns {@code true} if ad is in local storage and has been loaded
     * by the current {@code AdManager} instance.
     *
     * If ad cannot be found on device or it has not been loaded by this
     * {@code AdManager}, use {@link #loadAd(String, URL, long, File)} to
     * load the ad if that is a possibility.
     *
     * @param adIdentifier ID of the ad
     * @param containerDirectory Directory where ad is stored
     * @return {@code true} if ad can be used
     */
    @Override
    public boolean hasLoadedAd(String adIdentifier, File containerDirectory) {
        waitForInit();
        // Reads AdStates directly instead of going through AdOperations. All three conditions must
        // hold: a known ad, state EXISTS and its local index file present on disk.
        Ad ad = mAdStates.getAd(adIdentifier, containerDirectory);
        Ad.State state = mAdStates.getState(adIdentifier, containerDirectory);
        return ad != null &&
                state == Ad.State.EXISTS &&
                ad.getLocalIndex().exists();
    }

    /**
     * Load the ad.
     *
     * @param adIdentifier ID of the ad
     * @param deliveryToken Delivery token URL of the ad.
     * @param revision Revision of the ad archive that is expected to be downloaded.
     * @param containerDirectory The directory where the ad should be loaded into.
     *
     * @see #hasLoadedAd
     * @see #isLoadingAd
     * @see #getAd
     * @see #getAdIdentifiers
     */
    @MainThread
    @Override
    public void loadAd(String adIdentifier, URL deliveryToken, long revision, File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        // Download and processing progress reaches the persistent listeners through the post*
        // methods.
        mAdOperations.loadAd(adIdentifier, deliveryToken, revision, containerDirectory);
    }

    /**
     * Returns {@code true} if the ad is in the middle of downloading and
     * processing.
     *
     * @param adIdentifier ID of the ad
     * @param containerDirectory Directory where ad is stored
     * @return {@code true} if ad is in a processing state
     */
    @Override
    public boolean isLoadingAd(String adIdentifier, File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return mAdOperations.isLoadingAd(adIdentifier, containerDirectory);
    }

    /**
     * Returns a list of identifiers of the ads currently in memory. To get
     * access to the contents of the ad, get the Ad instance with
     * {@link #getAd(String, File)}.
     *
     * @param containerDirectory Directory where ad is stored
     * @return List of identifiers of the ads
     * @see #getAd(String, File)
     */
    @Override
    public List<String> getAdIdentifiers(File containerDirectory) {
        waitForInit();
        // Reads straight from AdStates, so the result reflects what has been indexed for that
        // container.
        return mAdStates.getAdIdentifiers(containerDirectory);
    }

    /**
     * Deletes the ad container.
     *
     * @param containerDirectory Directory where ads are stored
     */
    @Override
    public void deleteContainer(File containerDirectory) {
        waitForInit();
        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }
        // Container removal is handled entirely by AdOperations.
        mAdOperations.deleteContainer(containerDirectory);
    }

    /**
     * Add a listener to the AdManager.
     *
     * @param listener Listener to add
     * @see #removePersistentListener
     */
    @Override
    public void addPersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        // No duplicate check: adding the same listener twice results in two notifications per
        // event.
        mPersistentListeners.add(listener);
    }

    /**
     * Remove a listener from the AdManager.
     *
     * @param listener Listener to remove
     * @see #addPersistentListener
     */
    @Override
    public void removePersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        // ArrayList.remove drops only the first occurrence, so a listener added twice needs two
        // removals. The else branch is reached only if the list changes between contains and
        // remove.
        if (mPersistentListeners.contains(listener)) {
            if (mPersistentListeners.remove(listener)) {
                Log.debug("Persistent listener removed.");
            } else {
                Log.warn("Could not remove persistent listener.");
            }
        }
    }

    @Override
    public void addSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        // Same duplicate rule as the persistent listeners.
        mSlotListeners.add(listener);
    }

    @Override
    public void removeSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        if (mSlotListeners.contains(listener)) {
            if (mSlotListeners.remove(listener)) {
                Log.debug("Slot listener removed.");
            } else {
                Log.warn("Could not remove slot listener.");
            }
        }
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // The test flag wins; otherwise the answer is false until slot ads are enabled, and after
        // that it comes from the slot manager.
        return mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
    }

    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        // Runs after the main-thread assertion and blocks until init completes, so the slot
        // manager is built against a loaded base directory.
        waitForInit();

        // A second call is harmless: it only logs a warning and leaves the existing slot manager
        // in place.
        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }

        startSlotAdManager();
    }

    public void invalidate() {
        // Invalidates the analytics uploader first, then deletes the whole data directory
        // recursively. Objects still holding files under it are not rebuilt.
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    private void startSlotAdManager() {
        // Builds the selector script URL from the base URL, selector version and application id,
        // e.g. version 2 with id "demo" appends "slots/v2/android/demo/adselector.js". On failure,
        // slot ads stay disabled and only an error is logged.
        URL url = URLDownload.getUrlFromString(getBaseUrl() + "slots/v" + AD_SELECTOR_VERSION + "/android/" + mApplicationIdentifier + "/adselector.js");
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        // The selector script and state file names have v2 in their names, while the ETag file
        // name is built from AD_SELECTOR_VERSION, which gives "adselectoretag 2.txt" at version 2.
        SlotAdFiles slotAdFiles = new SlotAdFiles(UiThreadExecutor.INSTANCE, mExecutor,
                new File(mBaseDir, "adselectorv2.js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev2.json")
        );
        // The selector is downloaded into memory; SlotAdSelectorDownloader wraps that download
        // together with the networking instance.
        URLDownload urlDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);
        SlotAdSelectorDownloader selectorManager = new SlotAdSelectorDownloader(mAppdataNetworking, urlDownload);
        // This instance is passed three times because it implements AdLoading, AdManagerListening
        // and SlotAds. The listener forwards completion of all slot ad downloads to the slot
        // listeners.
        mSlotAdManager = new SlotAdManager(
                slotAdFiles,
                selectorManager,
                new File(mBaseDir, "ads"),
                this, this, this, mGlobalParametersStore,
                new SlotAdManagerListenerImpl()
        );
    }

    public AppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    public String getApplicationIdentifier(){ return mApplicationIdentifier; }

    public String getGlobalPersistedParameter(String parameter) {
        // Reads and writes wait for init before touching the store; values persist through the
        // shared executor.
        waitForInit();
        return mGlobalParametersStore.get(parameter);
    }

    public void setGlobalPersistedParameter(String parameter, String value) {
        waitForInit();
        mGlobalParametersStore.set(parameter, value);
    }

    public void clearGlobalPersistedParameters() {
        // Unlike get and set, clearing does not wait for initialization.
        mGlobalParametersStore.clear();
    }

    public void addUsageAnalyticsEvent(JSONArray eventNamePath, JSONObject eventParameters) {
        // Prefixes the name path with "usage"; error events get "error" through the overridden
        // method below.
        addAnalyticsEvent("usage", eventNamePath, eventParameters);
    }

    @Override
    public void addErrorAnalyticsEvent(JSONArray eventNamePath, JSONObject eventParameters) {
        addAnalyticsEvent("error", eventNamePath, eventParameters);
    }

    /**
     * Builds {name, parameters} where name is the type followed by the path, e.g. type "usage"
     * with path ["ad","tap"] gives ["usage","ad","tap"]. The event is stamped with the current
     * time and handed to the uploader.
     */
    public void addAnalyticsEvent(String type, JSONArray eventNamePath, JSONObject eventParameters) {
        Assertions.assertMainThread();
        waitForInit();
        Event event;
        final JSONObject eventJSON = new JSONObject();
        // Only an empty path is rejected; a null path would fail earlier on length().
        if (eventNamePath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        try {
            JSONArray namePath = new JSONArray().put(type);
            for (int i = 0; i < eventNamePath.length(); i++) {
                namePath.put(eventNamePath.get(i));
            }
            eventJSON.put("name", namePath);
            eventJSON.put("parameters", eventParameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }
        try {
            event = Event.createEventWithCurrentTimestamp(eventJSON);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    @Override
    public SlotAdFlight nextFlightForSlot(String name) {
        Assertions.assertMainThread();
        // Enables slot ads lazily when a flight is requested before setUsesSlotAds was called,
        // which also blocks until init completes.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            this.setUsesSlotAds();
        }
        return mSlotAdManager.nextFlightForSlot(name);
    }

    @Override
    public SlotAdFlight nextFlightForSlots(String... names) {
        // Varargs convenience; the order of the given names is the order of preference.
        return nextFlightForSlots(Arrays.asList(names));
    }

    @Override
    public SlotAdFlight nextFlightForSlots(Collection<String> names) {
        Assertions.assertMainThread();
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            // If we arrive here, we haven't called setUsesSlotAds
            this.setUsesSlotAds();
        }
        // Returns the first non-null flight in iteration order. For example, with ["top","bottom"]
        // and no flight for "top", the "bottom" flight is returned. An empty collection or no
        // match gives null.
        for (String name : names) {
            SlotAdFlight slotAdFlight = mSlotAdManager.nextFlightForSlot(name);
            if (slotAdFlight != null) {
                return slotAdFlight;
            }
        }
        return null;
    }

    /**
     * Static forwarders let code outside this class report display results to the private handlers
     * below.
     */
    public static void slotAdDisplayed(AdManager adManager, SlotAdFlight slotAdFlight) {
        adManager.onSlotAdDisplayed(slotAdFlight);
    }

    public static void slotAdNotDisplayed(AdManager adManager, SlotAdFlight slotAdFlight) {
        adManager.onSlotAdNotDisplayed(slotAdFlight);
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        return mNativeRequestQueue;
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener completionHandler) {
        // The token request is delegated to the analytics uploader after init completes.
        waitForInit();
        mAnalyticsUploader.getUserToken(completionHandler);
    }

    private void onSlotAdDisplayed(SlotAdFlight slotAdFlight) {
        // Display reports require slot ads to be enabled; the assertion checks that the slot
        // manager exists.
        Assertions.assertTrue(mSlotAdManager != null);
        mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
    }

    private void onSlotAdNotDisplayed(SlotAdFlight slotAdFlight) {
        Assertions.assertTrue(mSlotAdManager != null);
        mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
    }

    @Override
    public void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight) {
        // Marks the flight as used, then defers the report until the view says whether it
        // appeared, so each outcome reaches the slot manager through the view's callbacks.
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> onSlotAdDisplayed(slotAdFlight));
        adView.addViewDidNotAppearCallback(() -> onSlotAdNotDisplayed(slotAdFlight));
    }

    @Override
    public void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        // Reports the flight as not displayed; nothing happens while slot ads are disabled.
        if (mSlotAdManager != null) {
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        }
    }

    @Nullable
    public static Rect getRectForDrawingPlaceholderImage(@NonNull Bitmap bitmap, @NonNull Rect bounds) {
        // Static pass-throughs to PlaceholderImages, usable without an instance.
        return PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, bounds);
    }

    @Nullable
    public static Bitmap getPlaceholderImage(String adIdentifier, @NonNull File containerDirectory, boolean cropTop) {
        return PlaceholderImages.getPlaceholderImage(adIdentifier, containerDirectory, cropTop);
    }

    @Nullable
    public static Bitmap getPlaceholderImage(@NonNull SlotAdFlight slotAdFlight, boolean cropTop) {
        // Resolves the flight's ad to its identifier and container directory, then uses the same
        // lookup as the identifier-based overload.
        return getPlaceholderImage(slotAdFlight.getAd().getIdentifier(), slotAdFlight.getAd().getContainerDir(), cropTop);
    }

    private boolean isInternetConnectionAvailable() {
        return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager);
    }

    /**
     * Skips all refresh work while offline. MRAID is always refreshed when online, slot ads only
     * once enabled.
     */
    private void refresh() {
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }
        mMraidManager.refresh();
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    public static AdManager create(@NonNull Context applicationContext, @NonNull String applicationIdentifier) {
        // Defaults to internal storage.
        return create(applicationContext, applicationIdentifier, StorageOption.INTERNAL);
    }

    public static AdManager create(@NonNull Context applicationContext, @NonNull String applicationIdentifier, @NonNull StorageOption storageOption) {
        // Defaults to a new networking implementation bound to the given context.
        return create(applicationContext, applicationIdentifier, storageOption, new AppdataNetworkingImpl(applicationContext));
    }

    public static AdManager create(@NonNull Context applicationContext, @NonNull String applicationIdentifier, @NonNull StorageOption storageOption, @NonNull AppdataNetworking appdataNetworking) {
        // Cleanup of the other storage location is scheduled first. The base directory lookup then
        // throws for EXTERNAL when no SD card exists, before any instance is built.
        checkForExistingDataAndDeleteIfNeeded(applicationContext, applicationIdentifier, storageOption);
        File baseDir = baseDirForStorageOption(applicationContext, applicationIdentifier, storageOption);
        // The application context is passed on so the long-lived singleton does not hold an
        // activity.
        return new AdManager(applicationContext.getApplicationContext(), applicationIdentifier, baseDir, appdataNetworking);
    }

    // Deletes application data. This method should be called before creating an actual AdManager instance.
    public static void reset(Application activity, StorageOption storageOption, String applicationIdentifier) {
        Log.info("Deleting all Richie Ads content.");
        try {
            // Deletes the data directory for the given option, the legacy cache directory and the
            // analytics database. Any exception is logged and swallowed, so reset never throws to
            // the caller.
            File externalBaseDir = baseDirForStorageOption(activity, applicationIdentifier, storageOption);
            if (Helpers.deleteDirectory(externalBaseDir)) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }
            File legacyDir = getLegacyRichieDataDir(activity);
            if (Helpers.deleteDirectory(legacyDir)) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }
            AnalyticsEventDatabaseHelper.deleteDatabase(activity, applicationIdentifier);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * AdOperations is created only in the completion callback, after AdStates has loaded from the
     * base directory. Setting the volatile flag last releases every thread waiting in waitForInit.
     */
    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        mAdStates.startManager(mBaseDir, () -> {
            Log.debug("AdStates loading completed.");
            mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    /**
     * Polls every 100 ms until the completion callback sets the flag; an interrupt is logged and
     * the loop keeps waiting. Calls on the main thread block it for the whole wait.
     */
    private void waitForInit() {
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    @VisibleForTesting
    public static void injectAdManagerInternal(AdManagerInternal adManagerInternal) {
        INSTANCE = adManagerInternal;
    }

    /**
     * All callbacks have empty default bodies, so subclasses override only the events they need.
     * They are invoked on the main thread through the post* methods.
     */
    public abstract static class PersistentListener {
        public void onLoadStarted(String identifier, File containerDirectory) {
        }

        public void onLoaded(String identifier, File containerDirectory) {
        }

        public void onLoadFailed(String identifier, File containerDirectory) {
        }

        public void onDownloadStarted(String identifier, File containerDirectory) {
        }

        public void onDownloadProgress(String identifier, File containerDirectory, long progress, long total) {
        }

        public void onLocalCopyStarted(String identifier, File containerDirectory) {
        }
    }

    /**
     * Called on the main thread once the slot manager reports that all slot ads are complete.
     */
    public interface SlotListener {
        void onAllAdsDownloaded();
    }

    private void postAllAdsDownloaded() {
        // Dispatch iterates over a copy taken on the main thread, so a listener may add or remove
        // listeners during the callback without breaking the loop.
        mMainThreadHandler.post(() -> {
            for (AdManager.SlotListener listener : getSlotListenersCopy()) {
                listener.onAllAdsDownloaded();
            }
        });
    }

    private List<PersistentListener> getPersistentListenersCopy() {
        // Snapshot copies are what the posted runnables iterate over.
        return new ArrayList<>(mPersistentListeners);
    }

    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    /**
     * Each post* method queues one runnable on the main looper. Events from one thread therefore
     * reach listeners in the order they were posted.
     */
    public void postOnLoadStarted(String identifier, File containerDirectory) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadStarted(identifier, containerDirectory);
            }
        });
    }

    public void postOnLoaded(String identifier, File containerDirectory) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoaded(identifier, containerDirectory);
            }
        });
    }

    public void postOnLoadFailed(String identifier, File containerDirectory) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadFailed(identifier, containerDirectory);
            }
        });
    }

    public void postOnDownloadStarted(String identifier, File containerDirectory) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadStarted(identifier, containerDirectory);
            }
        });
    }

    /**
     * Progress and total are passed through unchanged from the caller.
     */
    public void postOnDownloadProgress(String identifier, File containerDirectory, long progress, long total) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadProgress(identifier, containerDirectory, progress, total);
            }
        });
    }

    public void postOnLocalCopyStarted(String identifier, File containerDirectory) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLocalCopyStarted(identifier, containerDirectory);
            }
        });
    }

    /**
     * Bridges slot manager events: selector injection is ignored, and completion of all ads is
     * forwarded to the slot listeners.
     */
    public class SlotAdManagerListenerImpl implements SlotAdManager.Listener {
        @Override
        public void onAdSelectorInjected() {

        }

        @Override
        public void onAllAdsComplete() {
            postAllAdsDownloaded();
        }
    }

    /**
     * Foreground refreshes content (when online) and resumes analytics upload; background only
     * pauses the upload.
     */
    public class ApplicationLifecycleListener implements ApplicationLifecycle.Callbacks {
        @Override
        public void onAppToForeground() {
            Log.debug("");
            refresh();
            mAnalyticsUploader.resume();
        }

        @Override
        public void onAppToBackground() {
            Log.debug("");
            mAnalyticsUploader.pause();
        }
    }
}
