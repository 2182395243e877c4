/*
 * Builds the SDK's shared services from one application identifier and context, and caches them:
 * the appconfig, the ad manager, the editions and the book library controller. The constructor
 * wires a preferences-backed appconfig store and one networking object into an AppconfigDownload.
 * adManager() and editions() fetch the appconfig through getAppconfig, which shares one Deferred
 * among callers. books() needs the ad manager and tries to get editions, while editions() needs
 * both the config and the ad manager before it starts an init job. Built results are kept in
 * nullable fields, so later calls return the same instances.
 */
package fi.selbenix

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.ArticleOpener
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LibraryNavigationDelegate
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.EditionsInitToken
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.AdsConfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.asyncWithOuterScope
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Deferred

internal class SdkFactory(
    applicationIdentifier: String,
    context: Context,
    private val storageLocation: StorageOption = StorageOption.INTERNAL,
    ) {
    /**
     * Holds the application context, not the context passed in. The preferences below are also
     * opened from it.
     */
    private val context: Context
    val appconfigStore: AppconfigStore<AdsConfig>
    private val appdataNetworking: AppdataNetworkingImpl
    private val appconfigDownload: AppconfigDownload<AdsConfig>
    /**
     * Public and shared: getAppconfig awaits it if set, and sets it back to null when a download
     * ends without a stored config.
     */
    var appconfigDownloadJob: Deferred<AdsConfig>? = null

    private var adManager: AdManager? = null
    private var books: BookLibraryController? = null

    /**
     * Set by createEditions. getEditions reads it only once it has completed, and editions()
     * awaits it while it is still running.
     */
    var editionsInitJob: Deferred<Editions>? = null
    /**
     * Property initializers and init blocks run in declaration order, so this field is ready
     * before the init block passes it to both the store and the download.
     */
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("richie-sdk-appconfig", Context.MODE_PRIVATE)

    init {
        this.context = context.applicationContext

        val store = AppconfigStore(AdsConfig.serializer(), preferences)
        appconfigStore = store

        val networking = AppdataNetworkingImpl(this.context)
        appdataNetworking = networking

        // Must run before getAppconfigUrl below, which builds its URL from this configuration.
        UrlProvider.configure(this.context, applicationIdentifier)

        appconfigDownload = AppconfigDownload(
                appconfigUrl = UrlProvider.getAppconfigUrl(),
                command = networking,
                download = networking,
                appconfigStore = store,
                preferences = preferences,
                networkStateProvider = NetworkStateProvider(context)
        )
    }

    /**
     * Turns the callback-based download into a suspend call. While a job exists, every caller
     * awaits that same job, so a finished download keeps returning its config without fetching
     * again.
     */
    private suspend fun getAppconfig(): AdsConfig {
        val adsConfigDownloadJob = appconfigDownloadJob
        if (adsConfigDownloadJob != null) {
            return adsConfigDownloadJob.await()
        } else {
            val deferred = Scopes.main.asyncWithOuterScope {
                suspendCoroutine<AdsConfig> { continuation ->
                    appconfigDownload.download {
                        val config = appconfigStore.appconfig
                        if (config != null) {
                            continuation.resume(config)
                        } else {
                            // Forget the failed job so that the next call downloads again
                            appconfigDownloadJob = null
                            continuation.resumeWithException(Exception("Could not get appconfig"))
                        }
                    }
                }
            }
            // Stored before awaiting, so callers that arrive during the download take the await
            // branch above instead of starting a second download.
            appconfigDownloadJob = deferred
            return deferred.await()
        }
    }

    /**
     * Throws when the config has no richieAppId. Otherwise the new manager is switched to slot ads
     * before it is returned.
     */
    private fun createAdManager(config: SdkConfig): AdManager {
        val richieAppId = config.richieAppId
        if (richieAppId != null) {
            return AdManager.create(context, richieAppId, storageLocation,appdataNetworking).also {adManager->
                adManager.setUsesSlotAds()
            }
        } else {
            throw Exception("Richie app identifier not found in config")
        }
    }

    /**
     * Throws on a missing app id before any job is made. Otherwise the Editions object is built at
     * once, while its init closure runs in the main scope. The Deferred is published in
     * editionsInitJob before awaiting.
     */
    private suspend fun createEditions(config: SdkConfig, adManager: AdManager, tokenProvider: TokenProvider, analyticsListener: AnalyticsListener?, configuration: EditionsConfiguration): Editions {
        val appIdentifier = config.richieAppId

        if (appIdentifier != null) {
            val editions = Editions(
                    appId = appIdentifier,
                    tokenProvider = tokenProvider,
                    analyticsListener = analyticsListener,
                    context = context,
                    manager = adManager,
                    configuration = configuration,
                    networking = appdataNetworking)

            val deferred = Scopes.main.asyncWithOuterScope(SdkFactoryCreateEditionsClosure2(editions, this))
            editionsInitJob = deferred
            return deferred.await()
        } else {
            throw Exception("Richie app identifier not found in config")
        }
    }

    /**
     * Returns null both when no job exists and when the job is still running, so callers cannot
     * tell those cases apart here.
     */
    private fun getEditions(): Editions? {
        val editionsJob = editionsInitJob
        return if (editionsJob == null || editionsJob.isCompleted.not()) {
            null
        } else {
            editionsInitJob?.getCompleted()
        }
    }

    /**
     * Lazily creates the ad manager once and returns the cached one on every later call.
     */
    suspend fun adManager(): AdManager {
        val existingManager = this.adManager
        return if (existingManager != null) {
            existingManager
        } else {
            val config = getAppconfig()
            // Checks the field again because getAppconfig suspends, and another caller may have
            // stored a manager in the meantime.
            val newManager = this.adManager ?: createAdManager(config)
            this.adManager = newManager
            newManager
        }
    }

    /**
     * Returns the cached controller if one exists. Otherwise it needs a working ad manager, while
     * editions are optional.
     */
    suspend fun books(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener?,
        configuration: EditionsConfiguration,
        opening: BookOpening? = null,
        readingListHost: ReadingListHost? = null,
        articleOpener: ArticleOpener? = null,
        libraryNavigationDelegate: LibraryNavigationDelegate? = null,
        bookCoverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        bindingOverrideAdapterFactory: BindingOverrideAdapterFactory? = null,
        fonts: DataBindingValueProvider.Fonts? = null,
        colors: DataBindingValueProvider.Colors? = null,
        analyticsEventListener: BooksAnalyticsEventListener? = null,
    ): BookLibraryController {
        val existingBooks = this.books
        return if (existingBooks != null) {
            existingBooks
        } else {
            val adManager = adManager()
            // Any editions failure, including a missing app id, is logged and ignored, so the
            // library is built with a null editions context.
            val editions = try {
                editions(tokenProvider, analyticsListener, configuration)
            } catch (throwable: Throwable) {
                Log.warn(throwable)
                null
            }

            val editionsBooksContext = editions?.let { nonNullEditions ->
                EditionsBooksContext(
                        editions = nonNullEditions,
                        editionsToken = EditionsInitToken.completed(),
                        analyticsEventLogger = analyticsListener as? EditionsEventLogger
                                ?: EditionsEventLogger(adManager),
                )
            }

            // Checked again after the suspending calls above, so a controller stored meanwhile by
            // another caller wins over the new one.
            val newBooks = this.books ?: BookLibraryController(
                    context = context,
                    adManager = adManager,
                    libraryProvider = tokenProvider,
                    editionsContext = editionsBooksContext,
                    bookOpening = opening,
                    readingListHost = readingListHost,
                    articleOpener = articleOpener,
                    libraryNavigationDelegate = libraryNavigationDelegate,
                    bookCoverOverlayProvider = bookCoverOverlayProvider,
                    categoryListIconProvider = categoryListIconProvider,
                    bindingOverrideAdapterFactory = bindingOverrideAdapterFactory,
                    fonts = fonts,
                    colors = colors,
                    authentication = appdataNetworking,
                    analyticsEventListener = analyticsEventListener,
            )
            this.books = newBooks
            newBooks
        }
    }

    /**
     * Has three paths: return completed editions, await a running init job, or fetch config and ad
     * manager and create new editions.
     */
    suspend fun editions(
            tokenProvider: TokenProvider,
            analyticsListener: AnalyticsListener?,
            configuration: EditionsConfiguration
    ): Editions {
        val existingEditions = getEditions()
        return if (existingEditions != null) {
            existingEditions
        } else {
            val editionsJob = editionsInitJob
            if (editionsJob != null) {
                editionsJob.await()
            } else {
                val config = getAppconfig()
                val adManager = adManager()
                // Both calls above suspend, so a job started meanwhile is awaited rather than
                // starting a second editions init.
                editionsInitJob?.await() ?: createEditions(config, adManager, tokenProvider, analyticsListener, configuration)
            }
        }
    }
}
