/*
 * Runs the editions start-up when a coroutine scope invokes it, reading and assigning the fields
 * of the given Editions through with(editions). It reads the cached appconfig, builds the
 * catalog-backed providers in dependency order, resolves or creates an ad manager, configures the
 * reader, then builds the analytics writer and the issue downloader. Each failure adds an
 * error-reporting breadcrumb, emits false on the subject and returns, so one call emits at most
 * one result. On success, isInitCompleted completes before true is emitted.
 */
package fi.selbenix.editions

import android.content.ContentValues
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.OnDiskEditionsUpdater
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.entitlements.DownloadInfoProvider
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.event.DummyListener
import fi.selbenix.editions.internal.event.HttpEventLoggerWrapper
import fi.selbenix.editions.internal.event.MultiEventWriter
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.reader.editions.CrosswordsConfig
import fi.selbenix.maggio.reader.model.VariantConfigurator
import io.reactivex.subjects.SingleSubject
import kotlinx.coroutines.CoroutineScope

// Sets up the editions providers, the ad manager and the issue downloader from the appconfig,
// reporting success or failure through the subject.
internal class EditionsPerformInitClosure2x1(
    private val editions: Editions,
    private val subject: SingleSubject<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Fields are assigned in sequence, so a failure partway through leaves every field assigned
     * before it in place on editions.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        with(editions) {
            val appconfig = appconfigStore.appconfig
            // A null appconfig ends start-up at once, before any catalog is deleted or any
            // provider is created.
            if (appconfig == null) {
                RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to get appconfig.")
                subject.onSuccess(false)
                return
            }

            // Runs before the catalog provider is configured, so it happens even when the null
            // check below then fails.
            deleteJsonCatalogs()

            val editionListProvider =
                configureEditionsListProvider(appconfig, appdataNetworking)
            // With no catalog provider, nothing has been assigned to editions yet when this
            // returns false.
            if (editionListProvider == null) {
                RichieErrorReporting.addBreadcrumb("Editions initialization: Failed to create editions catalog provider.")
                subject.onSuccess(false)
                return
            }

            // Assigned first because the OnDiskEditionsProvider on the next statement takes
            // editionProvider as a constructor argument.
            editionProvider = EditionProviderImpl(editionListProvider)
            val onDiskEditionsProvider =
                OnDiskEditionsProvider(context, UiThreadExecutor, ExecutorPool.fsExecutor, storageLocation, editionProvider)
            editions.onDiskEditionsProvider = onDiskEditionsProvider
            // The updater, products provider and downloaded-editions provider all share the one
            // catalog provider and on-disk provider created here.
            editionUpdater = EditionUpdater(editionListProvider, onDiskEditionsProvider)
            editionProductsProvider = EditionProductsProviderImpl(editionListProvider)
            downloadedEditionsProvider = DownloadedEditionsProviderImpl(onDiskEditionsProvider)
            // The presenter receives issueDownloaderProvider here, while that holder only gets its
            // downloader at the end of invoke.
            editionPresenter =
                EditionPresenterImpl(
                    context,
                    onDiskEditionsProvider,
                    downloadedEditionsProvider,
                    issueDownloaderProvider,
                )
            downloadedEditionsManager =
                DownloadedEditionsManagerImpl(
                    context,
                    downloadedEditionsProvider,
                    mainThreadExecutor,
                    adManagerProvider,
                    issueDownloaderProvider,
                )
            // The casts rely on the Impl instances assigned just above to these two fields.
            onDiskEditionsUpdater =
                OnDiskEditionsUpdater(
                    editionListProvider,
                    onDiskEditionsProvider,
                    downloadedEditionsManager as DownloadedEditionsManagerImpl,
                    editionPresenter as EditionPresenterImpl,
                )

            (editionCoverProvider as? EditionCoverProviderImpl)?.purgeCache()
            // Runs only after the cover cache purge and after every consumer of
            // onDiskEditionsProvider has been built.
            onDiskEditionsProvider.refresh()

            // An ad manager supplied earlier is used as is. Otherwise one is created, which needs
            // both an Application and an app id in appconfig.
            var adManager = adManagerProvider.get()
            if (adManager == null) {
                // Null whenever application is null, whatever appconfig holds.
                val richieAppId = application?.let { appconfig.richieAppId }

                if (application != null) {
                    // Example: the application is present but the app id is missing, so a
                    // breadcrumb is added, false is emitted and invoke returns. The providers
                    // assigned above stay set.
                    if (richieAppId == null) {
                        RichieErrorReporting.addBreadcrumb("Editions initialization: richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        subject.onSuccess(false)
                        return
                    }
                    adManager = AdManager.create(
                        application,
                        richieAppId,
                        storageLocation,
                        appdataNetworking,
                    )
                    // Stored in adManagerProvider, the same holder handed to the
                    // downloaded-editions manager above.
                    adManagerProvider.set(adManager!!)
                    adManager.setUsesSlotAds()
                }

                // Reached with a null manager only when application is null, because the branch
                // above either returns or assigns a non-null manager.
                if (adManager == null) {
                    RichieErrorReporting.addBreadcrumb("Editions initialization: could not create AdManager instance due to missing Application instance.")
                    subject.onSuccess(false)
                    return
                }
            }

            // Reader settings are derived after the ad manager is resolved, because
            // configureMaggio takes that manager.
            val epaperAdPlacementMode =
                getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode)
            // A missing enableCrosswords flag counts as disabled.
            val crosswordsConfig =
                CrosswordsConfig(
                    appconfig.enableCrosswords ?: false,
                    appconfig.crosswordsInteractiveRemindersLimit,
                )

            // A null flag counts as disabled.
            val enableEditionsReader = appconfig.enableEditionsReader ?: false
            configureMaggio(epaperAdPlacementMode, crosswordsConfig, enableEditionsReader, adManager)

            // The encryption key and IV come straight from appconfig and may be null; isDebug
            // returns false.
            val config =
                object : IssueDownloader.ConfigProvider {
                    override fun isDebug(): Boolean = false

                    override fun dataEncryptionKey(): String? = appconfig.key

                    override fun dataEncryptionIv(): String? = appconfig.iv
                }

            // Every download and processing callback is empty, so this listener reacts to no
            // downloader event.
            val eventListener =
                object : IssueDownloader.EventListener {
                    override fun onDownloadBegan(issueValues: ContentValues) {}

                    override fun onDownloadCompleted(
                        issueValues: ContentValues,
                        newBookmarkId: Long,
                    ) {}

                    override fun onDownloadResumed(issueValues: ContentValues) {}

                    override fun onDownloadFailed(issueValues: ContentValues) {}

                    override fun onDownloadCancelled(issueValues: ContentValues) {}

                    override fun onProcessingCompleted(issueValues: ContentValues) {}

                    override fun onProcessingResumed(issueValues: ContentValues) {}

                    override fun onProcessingStopped(issueValues: ContentValues) {}

                    override fun onDownloadedIssueIsReadyToRead(issueValues: ContentValues) {}
                }

            // Built with the issue metadata URL from appconfig, the shared networking and token
            // provider, and the variant list that VariantConfigurator prioritizes for this
            // context.
            val downloadInfoProvider =
                DownloadInfoProvider(
                    appconfig.editionsIssueMetadataUrl,
                    appdataNetworking,
                    tokenProvider,
                    VariantConfigurator.buildPrioritizedSupportedVariantsList(context),
                )

            // The comparison with true treats a null pageview-duration flag as false. The writer
            // set starts with an EventSink over analyticsListener, or over a DummyListener when
            // that is null.
            analyticsEventWriter =
                AnalyticsEventWriter(
                    appconfig.analyticsIncludePageviewDuration == true,
                    MultiEventWriter(
                        mutableSetOf<EventWriter>(
                            EventSink(
                                analyticsListener ?: DummyListener(),
                            ),
                        ).apply {
                            // Example: if httpEventLogger returns null for the analytics config,
                            // the set holds one writer; otherwise it holds two.
                            httpEventLogger(appconfig.analyticsConfig)?.let { add(HttpEventLoggerWrapper(it)) }
                        },
                    ),
                )

            // Built last because it takes analyticsEventWriter, onDiskEditionsProvider and
            // downloadInfoProvider from above; the two lambda arguments do nothing.
            issueDownloaderProvider.set(
                IssueDownloader(
                    context,
                    storageLocation,
                    config,
                    eventListener,
                    { _, _ -> },
                    {},
                    onDiskEditionsProvider,
                    downloadInfoProvider,
                    analyticsEventWriter,
                ),
            )

            // Anything waiting on isInitCompleted is released before the subject emits true.
            isInitCompleted.onSuccess(Unit)
            subject.onSuccess(true)
        }
    }
}
