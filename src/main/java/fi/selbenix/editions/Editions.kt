/*
 * Editions builds the editions library's shared services when it is constructed. It wraps the
 * token provider, picks an ad manager and a networking implementation, creates the app-config
 * store and updater, and sets up the cover and disk-usage providers. It then registers itself in
 * EditionsHolder, so constructing a second instance throws. Initialization runs asynchronously:
 * initialize calls performInit, which refreshes the app config and then launches
 * EditionsPerformInitClosure2x1 on the main scope. Later work such as updateFeed waits on
 * isInitCompleted before it touches lateinit members like editionUpdater.
 */
package fi.selbenix.editions

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.UserAgent
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.KeepInCachePolicy
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.EditionExternalEventBroadcaster
import fi.selbenix.editions.internal.util.injectEditionsReaderConfiguration
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.CrosswordsConfig
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

import java.util.UUID
import java.util.concurrent.Executor

/**
 * Entry point of the editions library.
 *
 * Fetches editions from the server onto the disk and presents them using the Maggio reader.
 * Only one instance can be created during the lifetime of the hosting application.
 */
class Editions @DiscouragedApi constructor(
    private val appId: String,
    tokenProvider: TokenProvider,
    internal val analyticsListener: AnalyticsListener?,
    context: Context,
    manager: AdManager?,
    private var configuration: EditionsConfiguration = EditionsConfiguration(),
    networking: AppdataNetworking? = null,
) {
    /**
     * Holds the in-flight init Single, so calls made while an init is running share one run
     * instead of starting a second config update; it is reset to null when that run terminates.
     */
    private var initSubject: SingleSubject<Boolean>? = null

    /**
     * Reading this lateinit member before it is assigned throws
     * UninitializedPropertyAccessException; the public lateinit members below have internal
     * setters, so outside callers can only read them.
     */
    internal lateinit var editionUpdater: EditionUpdater
    lateinit var editionProductsProvider: EditionProductsProvider
        internal set
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        internal set
    internal var onDiskEditionsProvider: OnDiskEditionsProvider? = null
    internal var onDiskEditionsUpdater: OnDiskEditionsUpdater? = null
    lateinit var editionProvider: EditionProvider
        internal set
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        internal set
    val editionCoverProvider: EditionCoverProvider

    val editionsDiskUsageProvider: EditionsDiskUsageProvider

    lateinit var editionPresenter: EditionPresenter
        internal set
    /**
     * Null when the application context is not an Application, in which case the cover provider's
     * connectivity check reports the internet as available.
     */
    internal val application: Application? = context.applicationContext as? Application

    private val fsBackgroundExecutor: Executor = ExecutorPool.fsExecutor
    internal val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor
    /**
     * updateFeed waits for this to emit, and initialize skips all work once it already holds a
     * value.
     */
    internal val isInitCompleted = SingleSubject.create<Unit>()
    /**
     * Filled in the init block from the constructor argument or from an existing instance; it
     * stays empty when neither exists, and get() then yields null.
     */
    internal val adManagerProvider = ProviderSingleWrapper<AdManager>()
    internal val issueDownloaderProvider = ProviderSingleWrapper<IssueDownloader>()

    private val externalEventBroadcaster = EditionExternalEventBroadcaster(context)

    internal val context: Context
    internal val storageLocation: StorageOption
    internal var tokenProvider: UpdatableUiTokenProvider
    /**
     * Flushes pending analytics events whenever the app goes to the background; nothing is logged
     * while analyticsEventWriter is still null.
     */
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToBackground() {
            analyticsEventWriter?.logPendingEvents()
        }

        override fun onAppToForeground() {
            // no-op
        }
    }
    internal var analyticsEventWriter: AnalyticsEventWriter? = null
    private val applicationLifecycle: ApplicationLifecycle
    internal val appdataNetworking: AppdataNetworking
    private val preferences: SharedPreferences
    internal val appconfigStore: AppconfigStore<EditionsConfig>
    private val appConfigUpdater: AppConfigUpdater<EditionsConfig>

    init {
        this.context = context
        this.storageLocation = configuration.storageLocation
        this.tokenProvider = UpdatableUiTokenProvider(tokenProvider)
        // Runs before the singleton check, so it is installed even when this constructor then
        // throws.
        RxJavaUtils.setUndeliverableExceptionHandler()
        // EditionsHolder.instance is only assigned at the end of this block, so a second
        // construction throws here; if an earlier step throws first, no instance is registered and
        // construction can be retried.
        if (EditionsHolder.instance != null) {
            throw AssertionError("Only one instance of Editions can be created during the lifetime of the hosting application")
        }

        // Use the given AdManager, or an already existing instance if there is one
        if (manager != null) {
            adManagerProvider.set(manager)
        } else {
            // Falls back to an ad manager that already exists when none is passed, and warns
            // because the caller should pass it explicitly.
            AdsPrivateApi.adManagerInstance()?.let { adManagerInstance ->
                Log.warn { "Using existing AdManager instance. You should pass the existing instance in the constructor." }
                adManagerProvider.set(adManagerInstance)
            }
        }

        applicationLifecycle = ApplicationLifecycle(applicationLifecycleListener)

        // Networking is chosen in this order: the explicit argument, then the networking of the ad
        // manager, then a new AppdataNetworkingImpl.
        this.appdataNetworking = networking
            ?: adManagerProvider.get()?.let { AdsPrivateApi.appdataNetworking(it) } ?: AppdataNetworkingImpl(context)

        preferences = AndroidVersionUtils.legacyPreferences(context)

        // The app config uses its own preferences file, which is shared by the store and the
        // updater below.
        val sharedPreferences = context.getSharedPreferences("richie-editions-appconfig", Context.MODE_PRIVATE)
        appconfigStore = AppconfigStore(
            serializer = EditionsConfig.serializer(),
            preferences = sharedPreferences
        )
        // appdataNetworking fills both of the updater's networking parameters.
        appConfigUpdater = AppConfigUpdater(
            context,
            appId,
            appdataNetworking,
            appdataNetworking,
            appconfigStore,
            sharedPreferences,
            NetworkStateProvider(context),
        )

        editionCoverProvider = EditionCoverProviderImpl(
            downloadQueue = appdataNetworking,
            context = context,
            isInternetConnectionAvailableProvider = {
                application
                    ?.let {
                        (application.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
                            // Yields null when there is no ConnectivityManager, and the elvis
                            // below then reports the connection as available.
                            AndroidVersionUtils.isInternetConnectionAvailable(it)
                        }
                    } ?: true
            },
            keepInCachePolicy = object : KeepInCachePolicy {

                // Snapshot of downloaded edition ids; it stays null until prepare runs, so
                // keepInCache returns false for every id before then.
                private var downloadedEditions: Collection<UUID>? = null

                override fun prepare() {
                    // Reads the lateinit downloadedEditionsProvider, so calling prepare before it
                    // is assigned throws.
                    downloadedEditions = downloadedEditionsProvider.downloadedEditions().map { it.edition.id }
                }

                override fun keepInCache(id: UUID): Boolean {
                    return downloadedEditions?.contains(id) ?: false
                }
            },
        )
        editionsDiskUsageProvider = EditionsDiskUsageProviderImpl(
            context = context,
            storageLocation = storageLocation,
            mainThreadExecutor = mainThreadExecutor,
            backgroundExecutor = fsBackgroundExecutor,
        )
        // Registered last, so only a fully constructed instance blocks further construction.
        EditionsHolder.instance = this
    }

    /**
     * Starts the app-config update once and returns a Single for its result; a call made while a
     * run is pending gets the same subject back. doFinally clears initSubject when the returned
     * Single terminates or is disposed, so a later call starts a fresh run.
     */
    @SuppressLint("CheckResult")
    private fun performInit(): Single<Boolean> {
        // If one is running, it will complete the others also
        initSubject?.let {
            return it
        }

        val subject = SingleSubject.create<Boolean>()
        // When the config update calls back, this launches EditionsPerformInitClosure2x1 on the
        // main scope and hands it this instance and the subject.
        appConfigUpdater.updateAppConfig {
            Scopes.main.launchWithOuterScope(EditionsPerformInitClosure2x1(this, subject))
        }
        // Stored before returning, so a call that arrives before the run completes reuses this
        // subject.
        initSubject = subject
        return subject.doFinally {
            initSubject = null
        }
    }

    /**
     * Requests the currently open edition reader to be closed.
     */
    fun closeEditionReader() {
        // Broadcasts a close request rather than closing the reader directly.
        externalEventBroadcaster.sendCloseEdition()
    }

    /**
     * Initializes the library and calls the completion with the result.
     */
    @DiscouragedApi
    fun initialize(completion: (Boolean) -> Unit) {
        // Once init has completed, the completion is called with true straight away and no new
        // config fetch is made.
        isInitCompleted.takeIf { it.hasValue() }?.let {
            completion(true)
            return
        }

        // Kick off the whole thing by calling updateAppConfig, which will eventually
        // trigger the subscription callback
        performInit()
            .subscribeBy {
                completion(it)
            }
    }

    /**
     * Replaces the whole configuration; a changed storageLocation only takes effect after a
     * restart, because storageLocation was copied in the init block.
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        if (this.configuration.storageLocation != configuration.storageLocation) {
            Log.warn {
                "Changing the storage location takes effect after restarting the host app."
            }
        }
        this.configuration = configuration
    }

    /**
     * Updates the editions feed (list of editions provided by the publication).
     * @param completion callback to invoke when the operation completes. Receives true if the operation succeeds.
     */
    fun updateFeed(completion: (Boolean) -> Unit) {
        // SingleSubject replays its value to late subscribers, so calls made after init run at
        // once, while earlier calls are queued until init completes.
        isInitCompleted.subscribeBy {
            editionUpdater.updateEditions {
                completion(it)
            }
        }
    }

    /**
     * Updates the token provider.
     *
     * @param tokenProvider new tokenProvider
     */
    fun updateTokenProvider(tokenProvider: TokenProvider) {
        // Swaps the delegate inside the existing UpdatableUiTokenProvider wrapper, so components
        // that hold the wrapper see the new provider without being rebuilt.
        this.tokenProvider.tokenProvider = tokenProvider
    }

    /**
     * Configures the shared Maggio instance and injects the reader settings. Dynamic ads are used
     * only when the mode is DYNAMIC, so a null mode gives false. The !! throws if no display is
     * available.
     */
    internal fun configureMaggio(
        epaperAdPlacementMode: EpaperAdPlacementMode?,
        crosswordsConfig: CrosswordsConfig,
        showKiosk: Boolean,
        adManager: AdManager?,
    ) {
        Maggio.configureInstance(adManager, AndroidVersionUtils.display(context)!!, context)
        val instance = Maggio.getInstance()
        val editionsReaderConfiguration =
            EditionsReaderConfiguration(
                useEditionsReader = showKiosk,
                crosswordsConfig = crosswordsConfig,
                useDynamicAds = epaperAdPlacementMode == EpaperAdPlacementMode.DYNAMIC,
            )
        injectEditionsReaderConfiguration(instance, editionsReaderConfiguration)
    }

    /**
     * Deletes every file ending in issues.json from the directory that holds the issues JSON file,
     * on the fs context. It does nothing when that path or its listing is null, and any exception
     * is swallowed.
     */
    internal suspend fun deleteJsonCatalogs() {
        withOuterScopeContext(CoroutineContexts.fs) {
            try {
                DataStorage.issuesJsonFile(context, storageLocation)?.parentFile?.listFiles()
                    ?.forEach {
                        if (it.name.endsWith("issues.json")) {
                            it.delete()
                        }
                    }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    internal fun configureEditionsListProvider(
        config: EditionsConfig,
        networking: AppdataNetworking
    ): EditionsDatabaseListProvider? {
        // Returns null when the config lacks the URL template or the orgs, or when the catalog
        // database directory is unavailable.
        val editionsIssueListUrlTemplate = config.editionsIssueListUrlTemplate ?: return null
        val editionsOrgs = config.editionsOrgs ?: return null
        return DataStorage.catalogDatabaseDir(context, storageLocation)?.let {
            EditionsDatabaseListProvider(
                catalogsDatabasePath = it.absolutePath,
                editionsIssueListUrlTemplate = editionsIssueListUrlTemplate.replace(
                    ".json",
                    ".sqlite3"
                ),
                editionOrgs = editionsOrgs.toList(),
                downloadQueue = networking,
            )
        }
    }

    /**
     * Returns null for a null configuration. Otherwise it builds a logger with its own download
     * queue, uses "unknown" when no user agent is found, and passes a consent provider that always
     * returns null. onCreate and then startSession are called before the logger is returned.
     */
    internal fun httpEventLogger(configuration: HttpAnalyticsConfiguration?): HttpEventLogger? {
        return configuration?.let {
            HttpEventLogger(
                it,
                null,
                URLDownloadQueue("Editions event logger queue", context),
                UserAgent.getUserAgent(context) ?: "unknown",
                HttpEventLogger.PrivacyPolicyConsentProvider { null },
                null,
                AppInstallIdentifier(preferences),
                SharedStateStorage()
            ).apply {
                onCreate(context)
                startSession()
            }
        }
    }
}
