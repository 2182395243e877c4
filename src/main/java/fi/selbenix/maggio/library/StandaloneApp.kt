/*
 * Builds and wires the standalone app's runtime services at launch and keeps them current on
 * foreground and background changes. init() resolves the app set identifier and the ad manager.
 * configureDependencies then creates entitlements, login state, analytics, news feeds and cache,
 * paywall, bookmarks, editions and books in a fixed order, since later steps take earlier results,
 * and the bundle is published as an AsyncProvider. A retry loop waits for the Firebase id, the ad
 * user token and the first entitlements refresh before readiness is reported and the analytics
 * session starts. Rx subscriptions share one disposeBag, and invalidate() drops the services and
 * cancels the scope.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.SharedPreferences
import android.text.format.DateFormat
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.Optional
import fi.selbenix.common.UserAgent
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.interfaces.AnalyticsContextUpdater
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.playservices.AppSetIdProvider
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.Tuple4
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.ads.configureBannerAdProviders
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManagerFactory
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksSetup
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.books.BooksResourceProvider
import fi.selbenix.maggio.library.books.BooksTokenProvider
import fi.selbenix.maggio.library.bookshelflist.ListAPI
import fi.selbenix.maggio.library.bookshelflist.ListAPICache
import fi.selbenix.maggio.library.bookshelflist.ListAPINetworking
import fi.selbenix.maggio.library.bookshelflist.ListAPIParser
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProvider
import fi.selbenix.maggio.library.entitlements.PurchaseInfoProviderImpl
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.LibraryEventLoggersCreator
import fi.selbenix.maggio.library.event.registerFirstLaunchIfNeeded
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.io.model.OAuth2Config
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.login.oauth2.OAuth2TokenProvider
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.createPrivacyPolicyConsent
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerProvider
import fi.selbenix.maggio.library.n3k.LayoutSpecProvider
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.FeedTransformer
import fi.selbenix.maggio.library.news.MergeAssetAccess
import fi.selbenix.maggio.library.news.MergeCallerFactory
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsFeedsUpdater
import fi.selbenix.maggio.library.news.NewsFeedsUpdatesObserver
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.news.cache.ManualNewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.news.cache.NewsCacheDatabase
import fi.selbenix.maggio.library.news.cache.NewsOfflinePrecacher
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.cache.vacuumNewsCache
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesRelatedFeedsUpdater
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener
import fi.selbenix.maggio.library.notifications.NotificationUtils
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.chromium.net.CronetEngine

/**
 * Holds one launch's worth of state: collaborators come in through the constructor, and the
 * objects created during setup sit in the nullable fields below. init() has to run before the
 * foreground callbacks do real work, because updateSavedArticles and the entitlements refresh in
 * onAppToForeground read asyncProvider through safe calls and do nothing while it is null. After
 * invalidate() the instance is spent, since its scope is cancelled and its disposeBag disposed.
 */
class StandaloneApp(
    private val application: Application,
    private val applicationLifecycle: ApplicationLifecycle,
    private val appConfig: AppConfig,
    private val scope: CoroutineScope,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager,
    private val sharedPreferences: SharedPreferences,
    private val appdataNetworking: AppdataNetworking,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val toastPoster: ForegroundToastPoster,
    private val appInstallIdentifier: AppInstallIdentifier,
    private val localeContext: LocaleContext,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    private val screenTracker: ScreenTracker,
    private val cronetEngine: CronetEngine,
    private val launchLogListener: AppLaunchLogForwarder,
    private val appState: StandaloneState,
    private val assetPackProvider: AssetPackProvider,
    private val sdkFactory: Richie,
) {
    /**
     * Stays false until the first onAppToForeground call, which only flips it; every later call
     * resumes the analytics session and refreshes data.
     */
    private var appLaunched: Boolean = false
    /**
     * Set by init() once configureDependencies returns; it is read with safe calls, so
     * saved-article updates and foreground entitlement refreshes are skipped before that.
     */
    private var asyncProvider: AsyncProvider? = null
    /**
     * Created at most once per instance, because configureEditions keeps a non-null value through
     * the elvis; both refresh paths call updateFeed on it only when it is set.
     */
    private var editionsStandalone: EditionsStandalone? = null
    /**
     * Kept so invalidate() can shut the feed queue down.
     */
    private var newsFeedQueue: URLDownloadQueue? = null
    /**
     * The precacher currently running, if any; configureNewsNetworking compares its feed URL list
     * with the configured one and stops and replaces it only when they differ.
     */
    private var newsOfflinePrecacher: NewsOfflinePrecacher? = null
    /**
     * Listener registered in configureAnalytics when a consent interface exists; it rewrites the
     * CCPAOptOut attribute on every consent change.
     */
    private var privacyPolicyConsentListener: PrivacyPolicyConsentListener? = null
    /**
     * Set as a side effect of configureReviewPromptManager and read by onAppLaunched to report the
     * launch to the prompt tracker.
     */
    private var reviewPromptManager: ReviewPromptManager? = null
    /**
     * Non-null only when a SavedArticlesService was configured; the updater receives the shared
     * disposeBag.
     */
    private var savedArticlesRelatedFeedsUpdater: SavedArticlesRelatedFeedsUpdater? = null

    /**
     * init() waits on ensureFirebaseId inside the retry loop, so a missing Firebase id holds back
     * readiness.
     */
    private val firebaseTokenUpdateListener =
        FirebaseTokenUpdateListener(sharedPreferences, launchLogListener)

    /**
     * Gates the network refresh in onAppToForeground; the launch-time refresh does not consult it.
     */
    private val networkStateProvider = NetworkStateProvider(application)

    /**
     * Completes once, with Unit, on the first entitlements update, or at once when no refresh is
     * started or no entitlements URL is configured. init() blocks on it before setting the user
     * token in analytics, so readiness waits for the launch entitlements refresh.
     */
    private val waitForAppLaunchEntitlementsRefresh: SingleSubject<Unit> =
        SingleSubject.create<Unit>()

    /**
     * Handed to consumers through AsyncProvider; only the foreground refresh calls feedsUpdated on
     * it, the launch refresh does not.
     */
    private val newsFeedsUpdatedNotifier = NewsFeedsUpdatedNotifier()
    /**
     * Shared by the launch refresh and the foreground refresh.
     */
    private val newsFeedsUpdater = NewsFeedsUpdater(userProfile, sharedPreferences)
    /**
     * Collects every Rx subscription made here and is also passed to the paywall, the news feed
     * factory, saved articles and other collaborators. Once it is disposed in invalidate(), RxJava
     * disposes anything added to it afterwards immediately.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * One instance shared by the event loggers, both feed transformers, the news feed factory, the
     * feed drivers and AsyncProvider, so they all read and write the same shared state.
     */
    private val sharedStateStorage = SharedStateStorage()

    /**
     * Idempotent: the isCompleted check keeps the launch step from being logged twice and avoids a
     * second onSuccess on the subject. Each entitlementsUpdate emission calls this, so only the
     * first one has an effect.
     */
    private fun appLaunchEntitlementsRefreshCompleted() {
        if (!waitForAppLaunchEntitlementsRefresh.isCompleted()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.REFRESH_ENTITLEMENTS.value)
            waitForAppLaunchEntitlementsRefresh.onSuccess(Unit)
        }
    }

    /**
     * Returns null when entitlements are not configured; a null paywall is passed through to
     * AccessLevelAnalytics as is.
     */
    private fun configureAccessLevelAnalytics(
        entitlementsProvider: EntitlementsProvider?,
        newsPaywall: NewsPaywall?
    ): AccessLevelAnalytics? {
        return entitlementsProvider?.let { AccessLevelAnalytics(it, newsPaywall, disposeBag) }
    }

    /**
     * Reuses the manager already stored on Provider.adManager, so a later launch in the same
     * process does not create another; otherwise it creates one with Richie.ads() and stores it.
     * init() wraps this in performWithRetry, so a throw here is retried every five seconds.
     */
    private suspend fun configureAdManager(): AdManager {
        val existingAdManager: AdManager? = Provider.adManager.get()
        return if (existingAdManager != null) {
            existingAdManager
        } else {
            val adManager = Richie.ads()
            Provider.adManager.set(adManager)
            adManager
        }
    }

    /**
     * Creates the event loggers and wires LibraryAnalytics to them, then seeds the signed-in flag
     * and the CCPAOptOut attribute. The consent is passed to the loggers as a lambda, so they
     * fetch the reference on each call. Returns the four objects that configureDependencies
     * destructures in this same order.
     */
    private fun configureAnalytics(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?
    ): Tuple4<AnalyticsContextProvider, AnalyticsContextUpdater, ActivityLoggersCreator, PreviousScreenAnalyticsDataTracker> {
        // Yields a triple of loggers, analytics context provider and context updater. Event
        // uploads get their own download queue, and a missing user agent becomes "unknown".
        val loggersTriple = LibraryEventLoggersCreator.createLoggers(
            application,
            appSetInfo,
            userProfile.httpAnalyticsConfiguration,
            URLDownloadQueue(
                name = "Event logger queue",
                context = application
            ),
            UserAgent.getUserAgent(application) ?: "unknown",
            { privacyPolicyConsent },
            appInstallIdentifier,
            sharedStateStorage,
        )

        val loggers = loggersTriple.first
        val analyticsContextProvider = loggersTriple.second
        val analyticsContextUpdater = loggersTriple.third

        UrlAnalyticsDecoratorHolder.configureUrlAnalyticsDecorator(analyticsContextProvider)
        // Activity loggers share the HTTP analytics configuration and the consent lambda with the
        // event loggers.
        val activityLoggersCreator =
            LibraryEventLoggersCreator.createActivityLoggersCreator(
                application,
                userProfile.httpAnalyticsConfiguration,
                { privacyPolicyConsent },
            )
        // The same coordinator is both a ScreenTracker listener and an argument to
        // LibraryAnalytics.configure, so the screens the tracker reports and the analytics use one
        // screen id source.
        val screenIdCoordinator = ScreenIdCoordinator()
        screenTracker.addListener(screenIdCoordinator)
        LibraryAnalytics.configure(loggers, AnalyticsSessionIdCoordinator(), screenIdCoordinator)
        // This is only the starting value; later changes come from the listener registered in
        // configureLoginStateProvider.
        LibraryAnalytics.setSignedIn(loginStateProvider.isUserLoggedIn)
        // CCPAOptOut is true exactly when the consent has no accepted keys: an empty list gives
        // true, a list with one key gives false. The listener updates it on every change, and the
        // call right after registration sets the current value at once. Without a consent
        // interface the attribute is fixed at false.
        if (privacyPolicyConsent != null) {
            privacyPolicyConsentListener = object : PrivacyPolicyConsentListener {
                override fun onPrivacyPolicyChanged(iabString: String?, usString: String?, acceptedKeys: List<String>) {
                    LibraryAnalytics.addExternalAttributes(
                        mapOf("CCPAOptOut" to acceptedKeys.isEmpty())
                    )
                }
            }.also {
                privacyPolicyConsent.addListener(it)
            }
            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to privacyPolicyConsent.acceptedKeys.isEmpty())
            )
        } else {
            LibraryAnalytics.addExternalAttributes(
                mapOf("CCPAOptOut" to false)
            )
        }
        // Wraps the same LibraryAnalytics object that was configured above.
        val previousScreenAnalyticsDataTracker = PreviousScreenAnalyticsDataTracker(LibraryAnalytics)
        return Tuple4(
            analyticsContextProvider,
            analyticsContextUpdater,
            activityLoggersCreator,
            previousScreenAnalyticsDataTracker,
        )
    }

    /**
     * signedIn is copied once here and not updated by this class afterwards; the user token is
     * filled in later by setUserTokenInAnalytics. The application is passed as a lambda.
     */
    private fun configureAppInfoProvider(
        appSetInfo: AppSetInfo,
        loginStateProvider: LoginStateProvider,
        accessLevelAnalytics: AccessLevelAnalytics?,
    ): AppDebugInfoProvider =
        AppDebugInfoProvider({ application }, UserAgent.getUserAgent(application) ?: "unknown", appSetInfo.identifier, userProfile).also {
            it.accessLevelAnalytics = accessLevelAnalytics
            it.signedIn = loginStateProvider.isUserLoggedIn
        }

    /**
     * Has three outcomes. An existing controller only gets a token provider over the new
     * entitlements provider. A config without books clears the controller on Provider. Otherwise a
     * new controller is created, stored, then started. Fonts and colours are bound only when
     * booksConfig itself is non-null, so a config where hasBooksConfig holds but booksConfig is
     * null gets a controller without those bindings. Books analytics events are forwarded
     * unchanged to LibraryAnalytics.
     */
    private suspend fun configureBooks(appConfig: AppConfig, entitlementsProvider: EntitlementsProvider?) {
        // Reuse the existing controller if one has been created already.
        if (Dependencies.INSTANCE.hasBooks && Provider.bookLibraryController.get() != null) {
            Provider.bookLibraryController.get()?.updateTokenProvider(BooksTokenProvider(entitlementsProvider))
            return
        }
        if (!appConfig.hasBooksConfig) {
            Provider.bookLibraryController.set(null)
        } else {
            val listener = if (appConfig.booksConfig != null) BooksResourceProvider(application, userProfile) else null
            val bookLibraryController = sdkFactory.books(
                tokenProvider = BooksTokenProvider(entitlementsProvider),
                dataBindingFonts = listener,
                dataBindingColors = listener,
                booksAnalyticsEventListener = object : BooksAnalyticsEventListener {
                    override fun onAnalyticsEvent(event: Event) {
                        LibraryAnalytics.write(event)
                    }
                },
            )
            // Stored before start(), so the controller is reachable through Provider while it
            // starts.
            Provider.bookLibraryController.set(bookLibraryController)
            bookLibraryController.start()
        }
    }

    /**
     * Builds every service in dependency order. Entitlements come first because login state, saved
     * articles, news feeds, paywall, analytics aggregation, editions and books take them. Consent
     * comes before OAuth2 and analytics, and the analytics context before the news feed factory
     * and networking. Networking comes before the paywall, whose full-article loader uses it, and
     * the debug info provider before the review prompt and web view user agent. The INIT_APP step
     * is logged only after editions and books are configured.
     */
    @Suppress("DEPRECATION")
    private suspend fun configureDependencies(
        appConfig: AppConfig,
        appSetInfo: AppSetInfo,
        adManager: AdManager,
    ): AsyncProvider {
        // The saved identifier is what the restartAppIfIdentifierHasChanged check in
        // onAppToForeground compares the current config against.
        AppUtils.saveForceForegroundRestartIdentifier(
            application,
            appConfig.forceForegroundRestartIdentifier
        )
        // Also starts the first entitlements refresh when possible, and that refresh later
        // completes the launch wait that init() blocks on.
        val (entitlementsProvider, distfreeTokenGateway, purchaseInfoProvider) = configureEntitlementsProvider(appConfig)
        val privacyPolicyConsentInterface = configurePrivacyPolicyConsent(appConfig)
        val oauth2Manager = setupOauth2Login(appConfig, privacyPolicyConsentInterface)
        // Login state uses OAuth2 when it is configured and falls back to the entitlements JWT
        // otherwise.
        val loginStateProvider = configureLoginStateProvider(oauth2Manager, entitlementsProvider)
        val savedArticlesService = configureSavedArticlesService(appConfig, entitlementsProvider)

        val (contextProvider, contextUpdater, activityLoggersCreator, previousScreenAnalyticsDataTracker) =
            configureAnalytics(appSetInfo, loginStateProvider, privacyPolicyConsentInterface)

        val (newsFeedProviderFactory, feedStylingControllerProvider) = configureNewsFeedProviderFactory(
            appConfig,
            savedArticlesService,
            entitlementsProvider,
            oauth2Manager,
            contextProvider,
            adManager,
        )
        // Both results are null unless a remote articles download URL is configured.
        val (newsCache, newsNetworking) = configureNewsNetworking(
            appConfig,
            contextProvider,
            savedArticlesService,
            newsFeedProviderFactory,
        )
        // Gets the news networking so the paywall can fetch full articles; both results are null
        // without a paywall configuration or entitlements.
        val (newsPaywall, purchaseManagerFactory) = configurePaywall(
            appConfig,
            entitlementsProvider,
            newsNetworking,
        )
        val bookmarksProvider = setupBookmarks()
        val bannerAdProviders = configureBannerAdProviders(appConfig, privacyPolicyConsentInterface)
        val appDebugInfoProvider = configureAppInfoProvider(
            appSetInfo,
            loginStateProvider,
            configureAccessLevelAnalytics(entitlementsProvider, newsPaywall),
        )
        // Non-null only when the dist-free token gateway exists, which is when an entitlements URL
        // is configured.
        val newsArticleAnalyticsDataAggregator = configureMraidContextInjection(
            distfreeTokenGateway,
            privacyPolicyConsentInterface,
            entitlementsProvider
        )
        val reviewPromptManager = configureReviewPromptManager(appConfig, appDebugInfoProvider)

        // init() is called before the provider is handed to AsyncProvider.
        val layoutSpecProvider = LayoutSpecProvider(appConfig, assetPackProvider).also {
            it.init()
        }
        configureNotificationChannels()
        configureSavedArticlesRelatedFeedsUpdater(savedArticlesService)
        configureWebViewCustomWebUserAgent(appDebugInfoProvider)
        configureGlobalUISettings(appConfig)
        // Editions and books run last; each either creates its SDK object or, when one already
        // exists on Provider, only swaps its token provider.
        configureEditions(appConfig, oauth2Manager, entitlementsProvider)
        configureBooks(appConfig, entitlementsProvider)
        launchLogListener.onStepCompleted(LaunchCompletedSteps.INIT_APP.value)

        // The arguments are positional, so their order must match the constructor's parameter
        // order exactly; swapping two parameters of the same type would still compile.
        return AsyncProvider(
            activityLoggersCreator,
            bannerAdProviders,
            contextProvider,
            contextUpdater,
            appDebugInfoProvider,
            bookmarksProvider,
            layoutSpecProvider,
            entitlementsProvider,
            feedStylingControllerProvider,
            loginStateProvider,
            newsArticleAnalyticsDataAggregator,
            newsFeedProviderFactory,
            newsFeedsUpdatedNotifier,
            newsNetworking,
            oauth2Manager,
            newsPaywall,
            previousScreenAnalyticsDataTracker,
            privacyPolicyConsentInterface,
            purchaseInfoProvider,
            purchaseManagerFactory,
            reviewPromptManager,
            savedArticlesService,
            newsCache,
            sharedStateStorage,
            appConfig,
            distfreeTokenGateway
        )
    }

    /**
     * Has three cases. When Provider already holds editions, only the token provider is swapped
     * for one built over the current login and entitlements. When editions are disabled and none
     * exist, Provider is set to null. Otherwise this instance's object is created if it is still
     * null and published on Provider. A disabled flag does not remove editions that already exist.
     */
    private suspend fun configureEditions(
        appConfig: AppConfig,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ) {
        val editionsEnabled: Boolean = appConfig.isEditionsSdkEnabled()
        val editionsStandaloneIsInitialized: Boolean = Provider.editionsStandalone.isSet()
        val editionsErrorAssetMapping = appConfig.editionsErrorAssetMapping
        val oauth2Config = appConfig.oauth2Config
        if (!editionsEnabled || editionsStandaloneIsInitialized) {
            if (editionsStandaloneIsInitialized) {
                Provider.editionsStandalone.get()
                    ?.editions
                    ?.updateTokenProvider(
                        createEditionsTokenProvider(
                            oauth2Config,
                            oauth2LoginManager,
                            entitlementsProvider
                        )
                    )
            } else {
                Provider.editionsStandalone.set(null)
            }
        } else {
            val editionsTokenProvider = createEditionsTokenProvider(
                oauth2Config,
                oauth2LoginManager,
                entitlementsProvider
            )
            editionsStandalone = editionsStandalone
                ?: EditionsStandalone.create(
                    richie = sdkFactory,
                    tokenProvider = editionsTokenProvider,
                    context = application,
                    userProfile = userProfile,
                    downloadFailurePaywallPresenter = EditionsDownloadFailurePaywallPresenter(editionsErrorAssetMapping),
                    toastPoster = toastPoster,
                    localeContext = localeContext,
                )
            Provider.editionsStandalone.set(editionsStandalone)
        }
    }

    /**
     * Prefers an OAuth2 token provider built from the editions download token, which needs both an
     * OAuth2 config and a login manager. With either missing it falls back to
     * EditionsTokenProvider over the entitlements provider, which may itself be null.
     */
    private fun createEditionsTokenProvider(
        oauth2Config: OAuth2Config?,
        oauth2LoginManager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): TokenProvider {
        val oauth2Token = if (oauth2Config != null && oauth2LoginManager != null) {
            OAuth2TokenProvider(oauth2Config.editionsDownloadToken, oauth2LoginManager, scope)
        } else {
            null
        }
        return oauth2Token ?: EditionsTokenProvider(entitlementsProvider)
    }

    /**
     * Configured only when an entitlements URL is set; otherwise it completes the launch wait at
     * once and returns three nulls, which the later steps treat as no entitlements.
     */
    private fun configureEntitlementsProvider(appConfig: AppConfig): Triple<EntitlementsProvider?, TokenGateway?, PurchaseInfoProvider?> {
        return if (appConfig.entitlementsUrl != null) {
            UserProfilePurchasedProductsGateway.configure(userProfile)
            val gson = GsonProvider.defaultGson
            val distFreeTokenGateway = DistFreeTokenGateway(userProfile)
            // Network updates are allowed unless both the disable flag is set and the app is in
            // the background. With the flag off the result is true in any state; with the flag on
            // it is false in the background and true in the foreground. The lambda reads both
            // values on each call.
            val entitlementsProvider = EntitlementsProvider(
                endpoint = EntitlementsEndpoint.create(
                    appConfig.entitlementsUrl,
                    appConfig.entitlementsMethod,
                ),
                downloadFactory = urlAsyncFactory,
                tokenGateway = distFreeTokenGateway,
                purchasedProductsGateway = UserProfilePurchasedProductsGateway,
                gson = gson,
                entitlementsAnalyticsDataStore = EntitlementsAnalyticsDataStore(
                    application,
                    gson,
                ),
                allowNetworkUpdate = {
                    !appConfig.disableEntitlementsRefreshInBackground || !applicationLifecycle.appInBackground
                },
                scope = scope,
            ).also {
                // Each update calls the completion helper, which acts only on the first, so the
                // launch wait ends with the first finished refresh.
                it.entitlementsUpdate.subscribeBy(
                    onNext = {
                        appLaunchEntitlementsRefreshCompleted()
                    },
                ).disposeIn(disposeBag)

                // Analytics data from entitlements is merged into the LibraryAnalytics external
                // attributes on every emission.
                it.analyticsDataObservable.subscribeBy(
                    onNext = { analyticsData ->
                        LibraryAnalytics.addExternalAttributes(analyticsData)
                    },
                ).disposeIn(disposeBag)

                // An unauthorized response forces a logout through LogOutInteractor and is then
                // logged.
                it.unauthorizedResponseObservable.subscribeBy(
                    onNext = {
                        LogOutInteractor().logOut(true)
                        Log.debug { "Force logout because entitlements update got HTTP 401" }
                    },
                ).disposeIn(disposeBag)
            }

            // Created only when the paywall configuration lists IAP products.
            val purchaseInfoProvider = appConfig.paywallConfiguration?.iapProducts?.let {
                PurchaseInfoProviderImpl(UserProfilePurchasedProductsGateway, it)
            }
            // When no refresh was started, the launch does not need to wait for one
            if (!entitlementsProvider.refreshEntitlementsIgnoringExpiry()) {
                appLaunchEntitlementsRefreshCompleted()
            }

            Triple(entitlementsProvider, distFreeTokenGateway, purchaseInfoProvider)
        } else {
            appLaunchEntitlementsRefreshCompleted()
            Triple(null, null, null)
        }
    }

    /**
     * Applies the library tint only when every link of the chain is non-null; otherwise
     * CommonIntentLauncher is left unconfigured.
     */
    private fun configureGlobalUISettings(appConfig: AppConfig) {
        appConfig
            .colorsConfiguration
            ?.libraryTintColor
            ?.colorForCurrentTheme(application)
            ?.also { CommonIntentLauncher.configureCommonIntentLauncher(it) }
    }

    /**
     * Builds the login state from one of two sources: OAuth2 credential changes, or entitlement
     * JWT emissions. The shared flows have no replay, so values emitted before anything collects
     * them are dropped. With neither OAuth2 nor entitlements the flow never emits and the access
     * token is null. Both branches get the same listener, which maps login states onto the
     * analytics signed-in flag.
     */
    private fun configureLoginStateProvider(
        oauth2Manager: OAuth2LoginManager?,
        entitlementsProvider: EntitlementsProvider?,
    ): LoginStateProvider {
        val loginStateProvider = if (oauth2Manager != null) {
            val loginStateFlow = MutableSharedFlow<String?>()
            // Collected in scope for as long as the scope lives; each credential change emits the
            // raw access token, or null when there is none.
            oauth2Manager.credentialsDidChangeFlow
                .onEach { loginStateFlow.emit(it.accessToken?.raw) }
                .launchIn(scope)

            LoginStateProvider(
                accessToken = oauth2Manager.getCurrentAccessToken(),
                loginState = loginStateFlow.asSharedFlow(),
                refreshAuthToken = { oauth2Manager.accessToken() },
                userNameProvider = { oauth2Manager.getUserName() },
                scope = scope
            )
        } else {
            val loginStateFlow = MutableSharedFlow<String?>()
            // emit is a suspend call and the Rx callback is not, so each token is emitted from a
            // new coroutine launched in scope.
            entitlementsProvider?.jwtObservable?.subscribeBy(
                onNext = { token ->
                    scope.launch {
                        loginStateFlow.emit(token.value)
                    }
                },
            )?.disposeIn(disposeBag)
            LoginStateProvider(
                accessToken = entitlementsProvider?.jwt,
                loginState = loginStateFlow.asSharedFlow(),
                refreshAuthToken = { entitlementsProvider?.jwt },
                userNameProvider = { userProfile.getUserName() },
                scope = scope
            )
        }
        loginStateProvider.addLoginStateListener(object : LoginStateProvider.Listener {
            override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
                // ENTITLEMENTS_CHANGED counts as signed in, the same as LOGGED_IN.
                when (status) {
                    LoginStateProvider.LoginState.LOGGED_IN,
                    LoginStateProvider.LoginState.ENTITLEMENTS_CHANGED -> LibraryAnalytics.setSignedIn(true)
                    LoginStateProvider.LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)
                }
            }
        })
        return loginStateProvider
    }

    /**
     * Needs the dist-free token gateway, which exists only with an entitlements URL; otherwise it
     * returns null and no aggregator is offered.
     */
    private fun configureMraidContextInjection(
        distFreeTokenGateway: TokenGateway?,
        privacyPolicyConsent: PrivacyPolicyConsentInterface?,
        entitlementsProvider: EntitlementsProvider?,
    ): NewsArticleAnalyticsDataAggregator? {
        return if (distFreeTokenGateway != null) {
            NewsArticleAnalyticsDataAggregator(
                userTokenGateway = distFreeTokenGateway,
                privacyPolicyConsent = privacyPolicyConsent,
                entitlementsProvider = entitlementsProvider,
            )
        } else {
            null
        }
    }

    /**
     * Creates the news feed download queue with a disk cache under cacheDir/news-feeds and stores
     * it for shutdown. It then builds the NewsFeedProviderFactory and a styling controller
     * provider from the user's tab configurations. The lookup lambdas capture the tab list read at
     * this point. The maggionews directory under filesDir is deleted on every call.
     */
    @Suppress("DEPRECATION")
    private fun configureNewsFeedProviderFactory(
        appConfig: AppConfig,
        savedArticlesService: SavedArticlesService?,
        entitlementsProvider: EntitlementsProvider?,
        oauth2Manager: OAuth2LoginManager?,
        contextProvider: AnalyticsContextProvider,
        adManager: AdManager,
    ): Pair<NewsFeedProviderFactory, FeedStylingControllerProvider> {
        // 100L * 1024 * 1024 is 104,857,600 bytes; the L keeps the product in Long.
        val config = CronetFactory.CacheConfig(
            cacheDir = File(application.cacheDir, "news-feeds"),
            cacheSize = 100L * 1024 * 1024, // 100 MB
        )
        val newsFeedQueue = URLDownloadQueue(name = "news_feeds", context = application, cacheConfig = config)
        this.newsFeedQueue = newsFeedQueue
        Helpers.deleteDirectory(File(application.filesDir, "maggionews"))
        val tabConfigurations = userProfile.tabConfigurations.orEmpty()
        // A blank or missing filter script counts as absent, and then no feed transformer is
        // created.
        val feedFilterFunctionJs = appConfig.newsConfig?.feedFilterFunctionJs?.takeIf { it.isNotBlank() }
        val javaScriptProvider = feedFilterFunctionJs?.let {
            FeedTransformer(
                feedFilterFunctionJs = feedFilterFunctionJs,
                analyticsContextProvider = contextProvider,
                sharedStateStorage = sharedStateStorage
            )
        }
        // Maps a tab identifier to its feed URL; the first tab with that identifier wins, and an
        // unknown identifier gives null.
        val newsFeedConfigProvider: (String) -> String? = {
            tabConfigurations.find { tab ->
                tab.identifier == it
            }?.newsFeedConfig?.url
        }

        // Maps a tab identifier to its merge configuration, with the same first-match and null
        // rules.
        val newsFeedMergeConfigProvider: (String) -> NewsFeedMergeConfiguration? = {
            tabConfigurations.find { tab ->
                tab.identifier == it
            }?.newsFeedConfig?.mergeConfig
        }

        // The reverse lookup: a feed URL string maps to the whole feed configuration of the first
        // tab with that URL.
        val articleFeedProvider: (String) -> NewsFeedClientConfiguration? = { urlString ->
            tabConfigurations.find { configuration ->
                configuration?.newsFeedConfig?.url == urlString
            }?.newsFeedConfig
        }

        // Names of the tab groups whose type is EDITABLE_FEED, passed on as local tab group ids;
        // null when the config has no tab groups.
        val articleFeedConfigsWithAPI: List<String>? = appConfig.tabGroups?.mapNotNull {
            when (it.type) {
                TabGroupConfig.Type.EDITABLE_FEED -> it.name
                else -> null
            }
        }

        // Impression beacons go out through the same queue as the feeds.
        val impressionBeaconPoster = ImpressionBeaconPoster.makeURLDownloading(newsFeedQueue)
        // Only the first asset pack is used; singleOrError fails if the observable completes
        // without one. The Single is only built here, and its consumers subscribe to it.
        val assetProviderObservable = assetPackProvider.assetPackObservable
            .take(1)
            .singleOrError()
            .map { MergeAssetAccess.newWithAssetPack(it) }
        val mergeCallerFactory = MergeCallerFactory(
            assetProviderObservable,
            Schedulers.computation(),
            UrlSingleFactory.make(newsFeedQueue),
        )
        // The mraid file is fetched through a lambda on each request. The assets base dir falls
        // back to filesDir when DataStorage yields no news directory.
        val factory = NewsFeedProviderFactory(
            downloadQueue = newsFeedQueue,
            mraidFileProvider = { AdsPrivateApi.getMraidFile(adManager) },
            assetsBaseDir = DataStorage.maggioNewsDir(application, userProfile.storageLocation)?.absolutePath
                ?: application.filesDir.absolutePath,
            feedTransformer = javaScriptProvider,
            feedUrlProvider = newsFeedConfigProvider,
            mergeConfigProvider = newsFeedMergeConfigProvider,
            newsFeedConfigProvider = articleFeedProvider,
            mergeCallerFactory = mergeCallerFactory,
            localTabGroupIds = articleFeedConfigsWithAPI,
            impressionBeaconPoster = impressionBeaconPoster,
            appLifecycle = applicationLifecycle,
            entitlementsProvider = entitlementsProvider,
            oAuth2LoginManager = oauth2Manager,
            disposeBag = disposeBag,
            scope = scope,
            sharedStateStorage = sharedStateStorage,
        )

        // Saved-article state and toggling are wired to the service when it exists; without one, a
        // default SavedArticles is used.
        val savedArticles = savedArticlesService?.let {
            SavedArticles(
                currentArticles = it.articles,
                toggle = it::toggleArticle,
            )
        } ?: SavedArticles()

        // Read once here, so a change of the system 24-hour setting reaches formatted dates only
        // after reconfiguration.
        val is24Hours = DateFormat.is24HourFormat(application.applicationContext)
        val drivers = DriverFactory(
            articleDateFormatter = NewsArticleDateFormatter(
                dateFormatter = DateFormatter(is24Hour = is24Hours, localeContext = localeContext),
                localeContext = localeContext
            ),
            clock = NormalClock(),
            eventWriter = LibraryAnalytics,
            typefaceMetrics = TypefaceMetrics(),
            savedArticles = savedArticles,
            sharedStateStorage = sharedStateStorage,
        )
        // Each factory call makes a new FeedStylingController, and all of them share this one
        // drivers instance.
        val feedStylingControllerProvider = FeedStylingControllerProvider().also {
            it.setFactory { FeedStylingController(drivers) }
        }

        return Pair(factory, feedStylingControllerProvider)
    }

    /**
     * Returns two nulls unless a factory is given and a remote articles URL is configured. The
     * NewsCache is taken from Provider.newsCache, or created there once, so it is kept across
     * reconfigurations. When creation yields null, networking is still built but the settings
     * cache is null.
     */
    private fun configureNewsNetworking(
        appConfig: AppConfig,
        contextProvider: AnalyticsContextProvider,
        savedArticlesService: SavedArticlesService?,
        newsFeedProviderFactory: NewsFeedProviderFactory?
    ): Pair<SettingsNewsCache?, NewsNetworking?> {
        if (newsFeedProviderFactory == null) {
            return null to null
        }

        val newsCache = Provider.newsCache.getOrSet { createNewsCache() }
        val remoteArticlesUrl = appConfig.newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl
        if (remoteArticlesUrl != null) {
            val feedFilterFunctionJs = appConfig.newsConfig?.feedFilterFunctionJs
            val javaScriptFunctionProcessor = feedFilterFunctionJs?.let {
                FeedTransformer(
                    feedFilterFunctionJs = feedFilterFunctionJs,
                    analyticsContextProvider = contextProvider,
                    sharedStateStorage = sharedStateStorage,
                )
            }
            // Images are scaled with FIT at scale 1 to fit the maximum screen size that the news
            // cache uses.
            val maxImageSize = maxScreenSizeForNewsCache(application)
            val networking = NewsNetworking(
                connectionProvider = NewsNetworking.CronetConnectionProvider(cronetEngine),
                feedTransformer = javaScriptFunctionProcessor,
                remoteArticlesDownloadBaseURL = remoteArticlesUrl,
                newsCache = newsCache,
                scaledUrlProvider = { url ->
                    ScaledImageUrlProvider.scaledImageUrl(
                        imageUrl = url,
                        targetSize = maxImageSize,
                        scale = 1,
                        mode = ScaledImageUrlProvider.ScaledImageMode.FIT,
                    )
                }
            )
            val newsCacheMaggio = if (newsCache != null) {
                // Recomputed on each call. Tabs without a feed config are skipped, and the list is
                // sorted by string form, so the comparison below does not depend on tab order. A
                // malformed URL string makes URL throw MalformedURLException.
                val newsFeedUrls: () -> List<URL> = {
                    appConfig.tabConfigurations?.mapNotNull {
                        it.newsFeedConfig
                    }?.map {
                        URL(it.url)
                    }?.sortedBy { it.toString() }.orEmpty()
                }

                // Replaces the precacher only when the configured feed list changed. On the first
                // call the field is null, so even an empty list differs and a precacher is
                // started; a later call with the same sorted URLs keeps the running one.
                if (newsFeedUrls() != newsOfflinePrecacher?.newsFeedUrls) {
                    newsOfflinePrecacher?.stop()
                    NewsOfflinePrecacher(
                        context = application,
                        newsCache = newsCache,
                        newsFeedUrls = newsFeedUrls(),
                        newsNetworking = networking,
                        newsFeedsUpdatesObserver = NewsFeedsUpdatesObserver(userProfile, sharedPreferences),
                        savedArticlesSource = {
                            savedArticlesService?.articles?.value ?: emptySet()
                        },
                    ).also {
                        it.start()
                        newsOfflinePrecacher = it
                    }
                }

                // Maps a URL back to a provider by parsing each tab's feed URL and comparing it;
                // no match gives null.
                val newsFeedProviderForUrl: (URL) -> NewsFeedProvider? = { url ->
                    appConfig.tabConfigurations?.find {
                        it.newsFeedConfig?.url?.let(::URL) == url
                    }?.newsFeedConfig?.let(newsFeedProviderFactory::getNewsFeedProvider)
                }
                // Takes the URL lambda, so it reads the configured feeds at each use.
                val offlinePrecacher = ManualNewsOfflinePrecacher(
                    context = application,
                    newsCache = newsCache,
                    newsNetworking = networking,
                    providerFactory = newsFeedProviderForUrl,
                    newsFeedUrls = newsFeedUrls,
                )
                // Cache-related events are written to LibraryAnalytics from coroutines in scope.
                SettingsNewsCache(
                    eventScope = scope,
                    eventWriter = LibraryAnalytics,
                    newsCache = newsCache,
                    offlineCacher = offlinePrecacher,
                )
            } else {
                null
            }
            return newsCacheMaggio to networking
        }
        return null to null
    }

    /**
     * Creates the default channel with a name taken from localeContext and removes two other
     * channel ids on every launch.
     */
    private fun configureNotificationChannels() {
        NotificationUtils.configureNotificationChannel(
            context = application,
            channelId = application.getString(R.string.default_notification_channel_id),
            channelName = localeContext.getString(R.string.ui_default_notification_channel_name),
            hasMessagingAppearance = false
        )

        // Remove channels that are no longer used.
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = application.getString(R.string.downloads_notification_channel_id)
        )
        NotificationUtils.deleteNotificationChannel(
            context = application,
            channelId = application.getString(R.string.old_default_notification_channel_id)
        )
    }

    /**
     * Needs both a paywall configuration and entitlements, or it returns two nulls. The
     * full-article loader maps the fetched feed article to its article and returns a failed Single
     * when networking is missing. A purchase manager factory is made only when at least one
     * subscription product identifier is configured; a null or empty list gives null.
     */
    private fun configurePaywall(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
        newsNetworking: NewsNetworking?,
    ): Pair<NewsPaywall?, PurchaseManagerFactory?> {
        val paywallConfiguration = appConfig.paywallConfiguration
        return if (paywallConfiguration != null && entitlementsProvider != null) {
            val newsPaywall = NewsPaywall.create(
                context = application,
                newsPaywallMeterConfig = paywallConfiguration.newsPaywallMeterConfig,
                fullArticleProvider = {
                    newsNetworking?.articleFeedArticle(sectionFeedArticle = it)?.map { data ->
                        data.article
                    } ?: Single.error(IllegalStateException("News networking not configured"))
                },
                entitlementsProvider = entitlementsProvider,
                disposeBag = disposeBag,
            )
            val productsIds: List<String>? = paywallConfiguration.iapProducts
                ?.subscriptionProducts
                ?.map { it.identifier }

            val purchaseManagerFactory = if (!productsIds.isNullOrEmpty()) {
                PurchaseManagerFactory(
                    subscriptionProductIdentifiers = productsIds.toTypedArray()
                )
            } else {
                null
            }

            newsPaywall to purchaseManagerFactory
        } else {
            null to null
        }
    }

    /**
     * Passes the privacy policy and external CMP configuration straight through; a null result
     * means no consent interface, which the later steps accept.
     */
    private fun configurePrivacyPolicyConsent(appConfig: AppConfig): PrivacyPolicyConsentInterface? {
        return createPrivacyPolicyConsent(
            appConfig.privacyPolicyConfiguration,
            appConfig.externalCmpConfig,
            application,
            sharedPreferences
        )
    }

    /**
     * Returns null without a review prompt config; otherwise the manager is also stored in the
     * field for onAppLaunched.
     */
    private fun configureReviewPromptManager(
        appConfig: AppConfig,
        appDebugInfoProvider: AppDebugInfoProvider,
    ): ReviewPromptManager? {
        return appConfig.reviewPromptConfig?.let {
            ReviewPromptManager(
                config = it,
                sharedPreferences = sharedPreferences,
                appDebugInfoProvider = appDebugInfoProvider,
            ).also {
                reviewPromptManager = it
            }
        }
    }

    private fun configureSavedArticlesRelatedFeedsUpdater(savedArticlesService: SavedArticlesService?) {
        if (savedArticlesService != null) {
            savedArticlesRelatedFeedsUpdater = SavedArticlesRelatedFeedsUpdater(
                userProfile = userProfile,
                savedArticlesObserver = savedArticlesService.articles,
                disposeBag = disposeBag
            )
        }
    }

    /**
     * Needs a bookshelf list config with a "saved-articles" list id, or it returns null before
     * subscribing to anything. The JWT subscription calls updateSavedArticles, which goes through
     * asyncProvider, so tokens arriving before init() has stored it trigger nothing. The list API,
     * its networking, parser and file cache under cacheDir/saved-articles-cache are built here and
     * wrapped in a SavedArticlesService.
     */
    private fun configureSavedArticlesService(
        appConfig: AppConfig,
        entitlementsProvider: EntitlementsProvider?,
    ): SavedArticlesService? {
        val bookshelfListConfig = appConfig.bookshelfListConfig ?: return null
        val listId = bookshelfListConfig.listIds["saved-articles"] ?: return null

        val json = JsonSerialization.default

        // Refresh the saved articles whenever the JWT changes
        entitlementsProvider?.jwtObservable?.subscribeBy(
            onNext = {
                updateSavedArticles()
            },
        )?.disposeIn(disposeBag)

        // jwtProvider reads the current JWT on each request rather than capturing one.
        val listAPI = ListAPI(
            baseUrl = bookshelfListConfig.baseUrl,
            jsonSerialization = json,
            jwtProvider = { entitlementsProvider?.jwt },
        )
        val listAPIParser = ListAPIParser(json)
        return ListAPIService(
            listId,
            10,
            ListAPINetworking(
                api = listAPI,
                requestFactory = UrlSingleFactory.make(appdataNetworking),
                bookshelfListParser = listAPIParser
            ),
            listAPIParser,
            ListAPICache(File(application.cacheDir, "saved-articles-cache")),
            disposeBag = disposeBag,
        ).let {
            SavedArticlesService(
                listService = it,
                toastPoster = toastPoster,
                disposeBag = disposeBag,
                localeContext = localeContext
            )
        }
    }

    /**
     * The web view user agent is built from the app name and version number of the debug info
     * provider.
     */
    private fun configureWebViewCustomWebUserAgent(appDebugInfoProvider: AppDebugInfoProvider) {
        CustomWebViewUserAgentHolder.configureCustomWebViewUserAgent(
            context = application,
            commonSdkVersion = "2024120040",
            appName = appDebugInfoProvider.appName,
            appVersion = appDebugInfoProvider.versionNumber,
        )
    }

    /**
     * Null when DataStorage gives no cache file for the profile's storage location; otherwise
     * create() runs on the database before the cache is returned.
     */
    private fun createNewsCache(): NewsCache? {
        return DataStorage.newsCacheFile(application, userProfile.storageLocation)
            ?.let {
                NewsCache(NewsCacheDatabase(NewsCacheDatabase.Location.DatabaseFile(it))).also {
                    it.create()
                }
            }
    }

    /**
     * Bridges the ad SDK's callback to a suspend call. A received token logs the GET_USER_TOKEN
     * step and resumes with it. A failure resumes with an exception whose message is the
     * USER_TOKEN launch error code, which performWithRetry forwards to onAppInitializationFailed.
     * Reads Provider.adManager, which configureAdManager has set earlier in init().
     */
    private suspend fun getUserToken(): String {
        val adManager = Provider.adManager.value()
        return suspendCoroutine { continuation ->
            AdsPrivateApi.getUserToken(
                adManager,
                object : IAnalyticsUserTokenDownloader.TokenListener {
                    override fun onReceivedToken(userToken: String) {
                        launchLogListener.onStepCompleted(LaunchCompletedSteps.GET_USER_TOKEN.value)
                        continuation.resume(userToken)
                    }

                    override fun onFailedTokenDownload() {
                        Log.error("could not get user token")
                        continuation.resumeWithException(Exception(LaunchError.USER_TOKEN.code))
                    }
                }
            )
        }
    }

    /**
     * Only a launch that happens in the foreground writes the launch event and tells the review
     * prompt tracker.
     */
    private fun onAppLaunched() {
        if (!applicationLifecycle.appInBackground) {
            LibraryAnalytics.write(Event.create("Did Launch To Foreground"))
            reviewPromptManager?.let { reviewPromptManager ->
                reviewPromptManager.tracker?.onAppLaunch()
            }
        }
    }

    /**
     * Runs once after readiness: it marks the update as started and finished around the news feed
     * update, then refreshes editions and saved articles. Unlike the foreground refresh, it does
     * not check the network and does not notify newsFeedsUpdatedNotifier.
     */
    private fun refreshContentAfterLaunch() {
        remoteDataUpdateCoordinator.onStartedUpdatingData()
        newsFeedsUpdater.updateNewsFeeds(
            completion = {
                remoteDataUpdateCoordinator.onFinishedUpdatingData()
            },
        )
        editionsStandalone?.updateFeed()
        updateSavedArticles()
    }

    /**
     * Adds the token as the RichieDeviceIdentifier attribute and stores it on the debug info
     * provider.
     */
    private fun setUserTokenInAnalytics(appDebugInfoProvider: AppDebugInfoProvider, userToken: String) {
        LibraryAnalytics.addExternalAttributes(attributes = mapOf("RichieDeviceIdentifier" to userToken))
        appDebugInfoProvider.let {
            it.userToken = userToken
        }
    }

    /**
     * The token refresher gets the authorization identifier through a lambda, so it is read when a
     * refresh needs it.
     */
    private fun setupBookmarks(): BookmarksProvider? {
        return BookmarksSetup
            .configureBookmarks(
                application,
                userProfile,
                AuthorizationTokenRefresher(appdataNetworking, userProfile) {
                    Librarian.getAuthorizationIdentifier(application)
                },
                appdataNetworking,
            )
    }

    /**
     * Null without an OAuth2 config, which sends the login state to the entitlements JWT fallback.
     */
    private fun setupOauth2Login(appConfig: AppConfig, privacyPolicyConsent: PrivacyPolicyConsentInterface?): OAuth2LoginManager? {
        return appConfig.oauth2Config?.let {
            OAuth2LoginManager(
                context = application,
                config = it,
                urlFactory = urlAsyncFactory,
                privacyPolicyConsent = privacyPolicyConsent,
                scope = scope
            )
        }
    }

    /**
     * Does nothing before init() stores asyncProvider, or when no saved articles service is
     * configured.
     */
    private fun updateSavedArticles() {
        asyncProvider?.savedArticlesService?.update()
    }

    /**
     * Launch the app.
     */
    suspend fun init() {
        // Runs outside the retry loop, so a failure here ends init() with the exception.
        val appSetInfo = AppSetIdProvider.appSetIdentifier(application).valueOrThrow()

        // Retried every five seconds until an ad manager is available.
        val adManager = performWithRetry { configureAdManager() }

        val appConfig = appConfig

        // Not retried; an exception from any configure step leaves asyncProvider unset.
        val asyncProvider = configureDependencies(
            appConfig = appConfig,
            appSetInfo = appSetInfo,
            adManager = adManager,
        )
        this.asyncProvider = asyncProvider
        // Published globally as well as kept in the field; invalidate() clears only the global
        // reference.
        Provider.async = asyncProvider

        // After any failure the whole block runs again, so the Firebase id and the user token are
        // fetched anew. The entitlements wait is a one-shot subject, so once it has completed it
        // passes at once on later attempts.
        performWithRetry {
            firebaseTokenUpdateListener.ensureFirebaseId().valueOrThrow()
            @Suppress("DEPRECATION")
            val userToken = getUserToken()
            // Analytics get the user token only after the launch entitlements refresh has finished.
            waitForAppLaunchEntitlementsRefresh.valueOrThrow()
            setUserTokenInAnalytics(asyncProvider.appDebugInfoProvider, userToken)
        }

        // Reached only after every retried step has succeeded.
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value)
        appState.onAppReadyToLaunch()

        // The session starts here; the first onAppToForeground call only sets appLaunched and does
        // not resume it.
        LibraryAnalytics.startSession()
        onAppLaunched()

        // The launch refresh starts only after readiness has been reported.
        refreshContentAfterLaunch()

        // Runs last, after readiness and the start of the launch refresh.
        registerFirstLaunchIfNeeded(sharedPreferences)
    }

    suspend fun invalidate() {
        // Provider.async is cleared first, so reads of it return null from here on; then the feed
        // queue is shut down and the references are dropped. Analytics is reset and the
        // subscriptions are disposed before the scope is cancelled last. Cancelling the scope also
        // ends the OAuth2 credential collection launched in it.
        Provider.async = null
        newsFeedQueue?.shutDown()
        newsFeedQueue = null
        reviewPromptManager = null
        savedArticlesRelatedFeedsUpdater = null
        newsOfflinePrecacher = null
        editionsStandalone = null
        privacyPolicyConsentListener = null
        LibraryAnalytics.reset()
        disposeBag.dispose()
        scope.cancel()
    }

    fun onAppToBackground() {
        // The background event is written before endSession, and the news cache is vacuumed on
        // every move to the background.
        LibraryAnalytics.write(Event.create("Did Move To Background"))
        // We end the session when the entire application goes into the background
        LibraryAnalytics.endSession()

        vacuumNewsCache(sharedPreferences)
    }

    fun onAppToForeground() {
        // These two calls run on every foreground change, including the first one, which only
        // marks the app as launched.
        notificationsManager.updateRegistration()
        asyncProvider?.entitlementsProvider?.refreshEntitlementsIgnoringExpiry()

        // The first call only marks the app as launched; the session is started by init().
        if (!appLaunched) {
            appLaunched = true
            return
        }

        LibraryAnalytics.resumeSession()
        LibraryAnalytics.write(Event.create("Did Move To Foreground"))
        // Without a connection, the restart check, the feed update, the book colour and font
        // update and the editions refresh are all skipped; saved articles are still updated.
        if (networkStateProvider.isInternetConnectionAvailable()) {
            remoteDataUpdateCoordinator.onStartedUpdatingData()
            // May restart the app when the identifier in the profile's current config differs from
            // the one saved during configuration.
            userProfile.appConfig?.let {
                AppUtils.restartAppIfIdentifierHasChanged(application, it.forceForegroundRestartIdentifier)
            }
            // Only this foreground path notifies listeners through newsFeedsUpdatedNotifier that
            // feeds were updated.
            newsFeedsUpdater.updateNewsFeeds(
                completion = {
                    remoteDataUpdateCoordinator.onFinishedUpdatingData()
                    newsFeedsUpdatedNotifier.feedsUpdated()
                },
            )
            // The book controller may be null, and then colours and fonts are not updated.
            val bookLibraryController = BooksGateway.bookLibraryController()
            bookLibraryController?.updateColorsAndFonts()
            editionsStandalone?.updateFeed()
        }
        updateSavedArticles()
    }

    // Runs the block until it succeeds, reporting each failure and waiting between attempts.
    private suspend fun <T> performWithRetry(function: suspend () -> T): T {
        // Returns only on success. When the coroutine itself is cancelled, the
        // CancellationException is caught here too, but the following delay throws again and ends
        // the loop. Throwables that are not Exceptions pass straight through. On each failure, the
        // exception's message, or the UNKNOWN launch error code when it has none, goes to
        // onAppInitializationFailed.
        while (true) {
            try {
                return function()
            } catch (e: Exception) {
                Log.error("Could not get everything required for launch, retrying (" + e + ")")
                appState.onAppInitializationFailed((e.message ?: LaunchError.UNKNOWN.code))
                delay(5000)
            }
        }
    }
}
