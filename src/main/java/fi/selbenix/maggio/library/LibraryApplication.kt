/*
 * Bootstraps the standalone library app and keeps its app configuration current. On process start,
 * onCreate assigns the shared singletons to Provider.static and starts Richie, crash reporting and
 * native libraries. Each time the app comes to the foreground, it fetches the app configuration,
 * retrying until one is stored. It then either keeps the running StandaloneApp or builds a new
 * one, restarting the UI when the changed configuration asks for it. standaloneState records each
 * step of that process. The lateinit fields are assigned only in onCreate, so the lifecycle
 * callbacks depend on it having run first.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.text.TextUtils
import android.webkit.WebView

import androidx.appcompat.app.AppCompatDelegate

import com.jakewharton.processphoenix.ProcessPhoenix

import fi.selbenix.Richie
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Assertions
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.RxJavaUtils
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.assetpacks.AssetPackSource
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle

import java.io.File
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay

import org.chromium.net.CronetEngine

/**
 * Implements ApplicationLifecycle.Callbacks so that foreground and background transitions drive
 * the app configuration refresh.
 */
class LibraryApplication : Application(), ApplicationLifecycle.Callbacks {
    /**
     * Shared progress state: it is passed to StaticProvider and every StandaloneApp, and it
     * receives the waiting, failed, ready and reset signals from this class.
     */
    private val standaloneState = StandaloneState()
    private val launchLogListener = AppLaunchLogForwarder()

    /**
     * Tells whether a LaunchActivity is active, so a restart does not open a second one.
     */
    private val launchActivityTracker: ActivityLifecycleTracker<LaunchActivity> = ActivityLifecycleTracker(LaunchActivity::class.java, this)

    private lateinit var userProfile: UserProfile
    private lateinit var applicationLifecycle: ApplicationLifecycle
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var notificationRequestHandler: NotificationRequestHandler

    /**
     * Null until the first createAppInstance completes; whether it is null decides between keeping
     * the instance and building one.
     */
    private var appInstance: StandaloneApp? = null
    /**
     * Set only in onCreate when SD card storage is chosen but unavailable; nothing here clears it,
     * so every later foreground refresh is skipped.
     */
    private var ignoreAppConfig = false
    /**
     * Non-null while a foreground refresh runs; the job body clears it as its last step, and
     * onAppToForeground ignores calls while it is set.
     */
    private var foregroundJob: Job? = null

    /**
     * Returns false while a temporary object keyed "Oauth2LoginInProgress" is held, so the refresh
     * reuses the stored config instead of fetching one.
     */
    private fun canUpdateAppConfig(): Boolean =
        !TemporaryObjectHolder.hasValue("Oauth2LoginInProgress")

    /**
     * Creates the Cronet engine on the first call and stores it in Provider.sharedCronetEngine;
     * later calls return that same engine.
     */
    private suspend fun configureCronetEngine(): CronetEngine {
        // Reuse the shared engine once it has been created
        if (Provider.sharedCronetEngine.isSet()) {
            return Provider.sharedCronetEngine.value()
        }

        // Created on the CoroutineContexts.fs context with a disk cache in "news-cache" of 1000 *
        // 1024 * 1024 = 1,048,576,000 bytes.
        val cronetEngine = withOuterScopeContext(CoroutineContexts.fs) {
            CronetFactory.create(
                this@LibraryApplication,
                false,
                CronetFactory.CacheConfig(
                    cacheDir = File(cacheDir, "news-cache"),
                    cacheSize = 1000 * 1024 * 1024L
                )
            )
        }

        Provider.sharedCronetEngine.set(cronetEngine)
        return cronetEngine
    }

    /**
     * Idempotent: a Picasso built on the shared Cronet engine is stored once and never replaced.
     */
    private suspend fun configurePicasso(sharedCronetEngine: CronetEngine) {
        // Picasso is configured only once
        if (Provider.picasso.get() != null) return

        val picasso = PicassoProvider.configure(this, sharedCronetEngine)
        Provider.picasso.set(picasso)
    }

    /**
     * Builds a new StandaloneApp from the given config and invalidates any previous instance
     * before creating its replacement.
     */
    private suspend fun createAppInstance(result: AppConfigResult) {
        appInstance?.invalidate()

        // The engine must exist before Picasso, because Picasso is configured with it, and the
        // same engine is then handed to the app.
        val cronetEngine = configureCronetEngine()
        configurePicasso(cronetEngine)

        val application = this
        val app = StandaloneApp(
            application,
            applicationLifecycle,
            result.appConfig,
            MainScope(),
            userProfile,
            Provider.static.notificationsManager,
            Provider.static.globalPreferences,
            Provider.static.appdataNetworking,
            Provider.static.urlAsyncFactory,
            Provider.static.toastPoster,
            Provider.static.appInstallIdentifier,
            Provider.static.localeContext,
            Provider.static.remoteDataUpdateCoordinator,
            Provider.static.screenTracker,
            cronetEngine,
            launchLogListener,
            standaloneState,
            Provider.static.assetPackProvider,
            Richie
        )
        // The instance is stored and published to standaloneState before init(), so the state
        // refers to the new app while it initialises.
        appInstance = app
        standaloneState.update(app)
        app.init()
    }

    /**
     * Returns null when the configured locale resource is empty or not in the accepted list.
     * Otherwise it also sets the JVM default locale as a side effect; the whole string is used as
     * the language, so "fi" gives Locale("fi").
     */
    private fun getPreferredLocale(context: Context): Locale? {
        val prefLocale = context.getString(R.string.m_config_preferred_locale)
        if (TextUtils.isEmpty(prefLocale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }
        val acceptedLocales = context.resources.getStringArray(R.array.m_config_accepted_locales)
        if (!acceptedLocales.contains(prefLocale)) {
            Log.warn("Locale '$prefLocale' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $prefLocale")

        val newLocale = Locale(prefLocale)
        Locale.setDefault(newLocale)
        return newLocale
    }

    /**
     * Grows a retry delay by 10% within 2 to 20 seconds. Inputs below 2000 ms are raised to 2000
     * first. Starting from 2000, it gives 2200, 2420, 2662 and so on until it is capped at 20000.
     */
    private fun makeRetryDelay(initial: Long): Long {
        val minRetryDelay = 2.seconds.inWholeMilliseconds
        val maxRetryDelay = 20.seconds.inWholeMilliseconds
        val base = initial.coerceAtLeast(minRetryDelay)
        return (base + (base * 0.1).toLong()).coerceAtMost(maxRetryDelay)
    }

    private fun setRemoteReportingConfig() {
        // With no stored config, an empty list is passed, so remote reporting gets an empty
        // configuration.
        val remoteReporting = userProfile.appConfig?.remoteReporting ?: emptyList()
        Librarian.setRemoteReportingConfig(remoteReporting)
    }

    // Does configurations that must be initialized even if ignoreAppConfig is true
    private fun setUpBaseConfigurations(application: Application) {
        // userProfile is assigned early because the providers built below capture it and later
        // code reads it.
        RxJavaUtils.setUndeliverableExceptionHandler()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))
        userProfile = UserProfile.newInstance(application)
        val legacyPreferences = AndroidVersionUtils.legacyPreferences(application)

        val appdataNetworking = AppdataNetworkingImpl(application)
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)

        val pushNotificationConfigProvider = PushNotificationConfigProvider(userProfile)
        // Needs applicationLifecycle, which is why onCreate creates that before calling this
        // method.
        val toastPoster = ForegroundToastPoster(application, applicationLifecycle)

        notificationRequestHandler = NotificationRequestHandler(appdataNetworking, pushNotificationConfigProvider)

        val appInstallIdentifier = AppInstallIdentifier(legacyPreferences)
        val assetPackSource = AssetPackSource()
        // getPreferredLocale runs here, so the default locale may already be changed by the time
        // the later services are built.
        val localeContext = LocaleContext(application, getPreferredLocale(application))

        // The single StaticProvider is built here; createAppInstance and onCreate later read the
        // networking, preferences and other services from it.
        Provider.static = StaticProvider(
            appInstallIdentifier,
            launchLogListener,
            appdataNetworking,
            AssetPackHtmlProvider(assetPackSource) { Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) } },
            AssetPackProvider(assetPackSource),
            FrontSectionChangeNotifier(),
            legacyPreferences,
            localeContext,
            LocalNewsFeedIdListManager(legacyPreferences),
            URLDownloadQueue("Native request queue", application),
            NotificationsManager(
                application,
                userProfile,
                legacyPreferences,
                pushNotificationConfigProvider,
                toastPoster,
                notificationRequestHandler,
                appInstallIdentifier
            ),
            pushNotificationConfigProvider,
            RemoteDataUpdateCoordinator(),
            ScreenTracker(),
            standaloneState,
            toastPoster,
            urlAsyncFactory,
            userProfile,
            LocalAssetUrlInterceptor(
                {
                    // Evaluated on each call, so it yields null until the asset pack source holds
                    // a downloaded pack.
                    assetPackSource.assetPack?.assetsDir
                },
                {
                    // The ad manager is looked up at call time; with none set, the MRAID file is
                    // null.
                    Provider.adManager.get()?.let { AdsPrivateApi.getMraidFile(it) }
                },
                Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.cpuPoolExecutor,
                localeContext
            ),
            NewsArticleHttpUrlFactory({ userProfile.urlInterceptionPrefix })
        )

        Richie.start(
            application.packageName,
            application,
            userProfile.storageLocation
        )

        // The downloader fills the same assetPackSource that the HTML provider and URL interceptor
        // read.
        val assetPackDownloader = AssetPackDownloader(
            this,
            Fetch(
                application.filesDir,
                File(application.filesDir, "fetch-temp"),
                appdataNetworking,
            ),
            assetPackSource
        )

        appConfigUpdater = AppConfigUpdater(
            application,
            application.packageName,
            userProfile,
            application.getString(R.string.m_distribution_service_endpoint).let { endpoint ->
                // The TEST_RUNNER_SERVER_URL system property, when set, replaces the scheme and host
                System.getProperty("TEST_RUNNER_SERVER_URL")?.let { Uri.parse(it) }?.let { server ->
                    Uri.parse(endpoint).buildUpon().scheme(server.scheme).encodedAuthority(server.encodedAuthority).build().toString()
                } ?: endpoint
            },
            urlAsyncFactory,
            assetPackDownloader
        )

        // Night mode is forced off when the resource disallows dark mode; the setter is called
        // only if the mode is not already MODE_NIGHT_NO.
        if (!application.resources.getBoolean(R.bool.m_allow_dark_mode) && AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        // WebView contents debugging is turned on for debuggable builds or alpha builds.
        if (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 || AlphaBuildSettings.INSTANCE.isAlphaBuild) {
            WebView.setWebContentsDebuggingEnabled(true)
        }

        // The storage location lambda is invoked at once inside setUpCrashReporting, so its value
        // is read when this line runs.
        setUpCrashReporting(application) { userProfile.storageLocation }

        // Native libraries are loaded only after crash reporting has been set up
        IssueRenderingLifecycle.loadNativeLibraries()

        // The log level and assertion mode come last, after crash reporting and the native
        // libraries.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)
        LibraryDeployment.setAssertDebugMode()
    }

    /**
     * Sets up crash reports for the current storage location, reports every assertion failure as
     * an error, and applies the remote reporting list from whatever config is stored now.
     */
    private fun setUpCrashReporting(application: Application, storageLocationProvider: () -> StorageOption) {
        Librarian.setUpCrashReportSystem(application, storageLocationProvider.invoke())
        Assertions.setAssertionCallback {
            Librarian.reportError("Assertion failure", null)
        }

        setRemoteReportingConfig()
    }

    /**
     * Returns only once a config is stored; until then it loops forever. An Updated or NotUpdated
     * result with no stored config falls through to the wait and retries.
     */
    private suspend fun updateAppConfig(): AppConfigResult {
        var retryDelay = 2.seconds.inWholeMilliseconds
        while (true) {
            when (val result = appConfigUpdater.updateAppConfigAndAssetPack()) {
                is AppConfigUpdater.Result.Updated -> {
                    userProfile.appConfig?.let { return AppConfigResult.Updated(it) }
                }

                is AppConfigUpdater.Result.NotUpdated -> {
                    userProfile.appConfig?.let { return AppConfigResult.NotUpdated(it) }
                }

                is AppConfigUpdater.Result.Failed -> {
                    //Sometimes we may use previous AppConfig if we couldn't fetch new one from network
                    userProfile.appConfig?.let { return AppConfigResult.NotUpdated(it) }
                    // Each failed attempt without a stored config reports APP_CONFIG_404 for HTTP
                    // 404 and APP_CONFIG for any other status, then retries.
                    if (result.httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG_404.code)
                    } else {
                        standaloneState.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                    }
                }
            }

            Log.debug { "Waiting for $retryDelay milliseconds before trying again." }
            delay(retryDelay)
            retryDelay = makeRetryDelay(retryDelay)
        }
    }

    /**
     * Runs one refresh. It marks the state as waiting, gets a config, sends deferred notification
     * requests and reapplies the reporting config. It then keeps, rebuilds or restarts the app
     * instance.
     */
    private suspend fun updateAppConfigAndRestartAppIfNeeded() {
        standaloneState.setWaitingForAppconfig()

        val result = if (!canUpdateAppConfig()) {
            Log.debug { "Skipping appconfig update due to something preventing it." }
            // checkNotNull throws IllegalStateException if the fetch is skipped while no config
            // has ever been stored.
            AppConfigResult.NotUpdated(checkNotNull(userProfile.appConfig))
        } else {
            Log.debug { "Updating appconfig and asset pack." }
            updateAppConfig()
        }

        launchLogListener.onStepCompleted(LaunchCompletedSteps.SYNC_APP_CONFIG.value)
        notificationRequestHandler.sendDeferredRequests()

        setRemoteReportingConfig()

        // A restart is wanted only when a new config was fetched and that config has
        // enableAppconfigChangeRestart set.
        val shouldRestartApp = result is AppConfigResult.Updated && userProfile.appConfig.let {
            it != null && it.enableAppconfigChangeRestart
        }

        // Three cases follow. With no instance, one is created. With an instance and no restart
        // wanted, it is kept and marked ready. With an instance and a restart wanted, the state is
        // reset, the launch activity is shown and a new instance is built.
        val doKeepAppInstance = appInstance != null && !shouldRestartApp
        val doRestartApp = appInstance != null && shouldRestartApp

        if (doKeepAppInstance) {
            // We already have an app instance, but current appconfig doesn't require any actions
            Log.debug { "Appconfig not updated. Keeping existing instance." }
            standaloneState.onAppReadyToLaunch()
        } else {
            Log.debug { "App instance does not exist or appconfig updated. Creating new instance." }

            if (doRestartApp) {
                // The appconfig changed under a running instance, so the UI is restarted from the launch activity
                Log.debug { "Appconfig updated with an existing instance. Relaunching app." }
                standaloneState.reset()
                // Starts the launch activity only when the tracker reports none active, so the
                // visible UI restarts exactly once.
                if (!launchActivityTracker.isActive) startLaunchActivity(this)
            }

            createAppInstance(result)
        }
    }

    override fun onAppToBackground() {
        appInstance?.onAppToBackground()
        // Marking the state as waiting here means the next foreground shows the waiting state
        // until its refresh finishes.
        standaloneState.setWaitingForAppconfig()
    }

    override fun onAppToForeground() {
        if (foregroundJob != null) {
            Log.debug { "Foregrounding job already in progress, not starting a new one." }
            return
        }

        if (ignoreAppConfig) {
            Log.debug { "Ignoring appconfig updates due to error state in launch." }
            return
        }

        foregroundJob = Scopes.main.launchWithOuterScope {
            updateAppConfigAndRestartAppIfNeeded()
            // Called after the refresh, so a freshly built instance is the one that receives the
            // foreground event.
            appInstance?.onAppToForeground()
            foregroundJob = null
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The ProcessPhoenix restart process returns before any setup, so none of the lateinit
        // fields are assigned in it.
        if (ProcessPhoenix.isPhoenixProcess(this)) {
            return
        }

        // Must precede setUpBaseConfigurations, which uses applicationLifecycle for the toast
        // poster.
        applicationLifecycle = ApplicationLifecycle(this)
        setUpBaseConfigurations(this)

        // Runs after the base setup because it reads the storage location through Provider.static.
        if (DataStorage.isUsingSdCardStorageButIsNotAvailable(Provider.static.userProfile.storageLocation, this)) {
            ignoreAppConfig = true
            standaloneState.setSdCardMissing()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Clears the Picasso cache for every trim level, whatever the value of level.
        Provider.picasso.single.subscribeBy {
            it.cache.clear()
        }
    }
}
