/*
 * Builds news feed providers and caches them by feed URL string. Each provider gets its own cache
 * folder under the assets base directory, an in-memory download of the feed, and a downloader
 * factory that fetches an auth token according to the feed's refresh mode. Lookups by client
 * configuration, by URL plus merge configuration, or by tab id all end in the one cached lookup,
 * while temporal providers skip the cache. A provider created with trigger keys also refreshes
 * whenever shared state changes under one of those keys. A background purge deletes asset folders
 * that belong neither to active feeds nor to local tab groups.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.io.File

public class NewsFeedProviderFactory(
    private val downloadQueue: IUrlDownloadQueue,
    public val mraidFileProvider: () -> File?,
    private val assetsBaseDir: String,
    public val feedTransformer: FeedTransformer?,
    private val feedUrlProvider: (tabId: String) -> String?,
    private val mergeConfigProvider: (tabId: String) -> NewsFeedMergeConfiguration?,
    private val newsFeedConfigProvider: (url: String) -> NewsFeedClientConfiguration?,
    private val mergeCallerFactory: MergeCallerFactory,
    private val localTabGroupIds: List<String>?,
    public val impressionBeaconPoster: ImpressionBeaconPoster,
    private val appLifecycle: ApplicationLifecycle,
    internal val entitlementsProvider: EntitlementsProvider?,
    internal val oAuth2LoginManager: OAuth2LoginManager?,
    private val disposeBag: CompositeDisposable,
    private val scope: CoroutineScope,
    private val sharedStateStorage: SharedStateStorage
) {

    /**
     * Keyed by the URL string exactly as callers pass it, not by the parsed download URL.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProviderImpl>()
    private val backgroundExecutor = ExecutorPool.cpuExecutor
    private val fsExecutor = ExecutorPool.fsExecutor
    private val mainThreadExecutor = UiThreadExecutor
    private val sectionFrontVisibilityTracker = Provider.static.sectionFrontVisibilityTracker

    public fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProviderImpl =
        getNewsFeedProvider(
            url = feedConfig.url,
            configuration = feedConfig.mergeConfig,
            triggerRefreshOnStoreKeys = feedConfig.triggerRefreshOnStoreKeys
        )

    /**
     * A null merge configuration gives a null merge caller, so the provider is built without
     * merging.
     */
    public fun getNewsFeedProvider(
        url: String,
        configuration: NewsFeedMergeConfiguration?,
        triggerRefreshOnStoreKeys: Set<String>
    ): NewsFeedProviderImpl = getNewsFeedProvider(
        url,
        configuration?.let { mergeCallerFactory.make(it) },
        triggerRefreshOnStoreKeys
    )

    /**
     * Because of getOrPut, the first call for a URL fixes its merge caller and trigger keys. Later
     * calls with other arguments get the existing provider unchanged, and the state subscription
     * is launched only once, in the factory's scope.
     */
    public fun getNewsFeedProvider(
        url: String,
        single: Single<MergeCaller>?,
        triggerRefreshOnStoreKeys: Set<String>
    ): NewsFeedProviderImpl =
        newsFeedProviders.getOrPut(url) {
            newsFeedProviderFactory(url, null, single).also { provider ->
                if (triggerRefreshOnStoreKeys.isNotEmpty()) {
                    // Each changed key that is in the trigger set forces provider.update(true).
                    sharedStateStorage.statesChanged
                        .filter { triggerRefreshOnStoreKeys.contains(it) }
                        .onEach { provider.update(true) }
                        .launchIn(scope)
                }
            }
        }

    private fun newsFeedProviderFactory(
        url: String,
        overrideName: String?,
        single: Single<MergeCaller>?
    ): NewsFeedProviderImpl {
        // Throws IllegalStateException when the string cannot be parsed as a URL, before any
        // folder or download is set up.
        val actualURL = URLDownload.getUrlFromString(url)
            ?: error("Invalid URL.")

        // purgeOldFeedFolders derives folder names the same way. If the two derivations differ,
        // live feed caches get deleted.
        val safeFolderName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)
        val urlFolder = File(assetsBaseDir, safeFolderName)

        val urlDownload = downloadQueue.getUrlDownloadFactory().downloadToMemory(actualURL)
        val cache = NewsFeedCache(
            url,
            File(urlFolder, "feed_cache").absolutePath,
            fsExecutor,
            feedTransformer,
            overrideName ?: url
        )

        // The configuration is looked up by the download's URL string. When none is found,
        // background and hidden refreshes stay allowed and no authorization is sent.
        val skipBackgroundRefresh =
            newsFeedConfigProvider(urlDownload.url.toString())?.skipBackgroundRefresh ?: false
        val skipHiddenRefresh =
            newsFeedConfigProvider(urlDownload.url.toString())?.skipHiddenRefresh ?: false
        val authRefreshMode =
            newsFeedConfigProvider(urlDownload.url.toString())?.authRefreshMode
                ?: NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization

        // A factory rather than a downloader, so the provider can pass in its own listener. Every
        // downloader it builds shares this download and cache.
        val downloaderFactory = { listener: NewsFeedDownloader.Listener ->
            NewsFeedDownloader(
                downloadQueue,
                urlDownload,
                cache,
                listener,
                single,
                mainThreadExecutor,
                feedTransformer,
                overrideName ?: url,
                backgroundExecutor,
                fsExecutor,
                disposeBag,
                scope
            ) {
                // Runs on each refresh that needs a token, so a token expiring between refreshes
                // is fetched again.
                authRefreshMode.refresh(entitlementsProvider, oAuth2LoginManager)
            }
        }

        // These lambdas read the background state and section front visibility when called, not
        // once at construction.
        return NewsFeedProviderImpl(
            urlDownload.url.toString(),
            skipHiddenRefresh,
            skipBackgroundRefresh,
            { appLifecycle.appInBackground },
            { sectionFrontVisibilityTracker.isSectionFrontVisible(urlDownload.url.toString()) },
            downloaderFactory
        )
    }

    /**
     * Returns null when the tab has no feed URL. Empty trigger keys mean no state subscription.
     */
    public fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProviderImpl? =
        feedUrlProvider.invoke(tabId)?.let { url ->
            getNewsFeedProvider(
                url,
                mergeConfigProvider.invoke(tabId),
                emptySet()
            )
        }

    /**
     * Each call makes a fresh, uncached provider. It still uses the same URL-derived cache folder
     * as a cached provider for that URL.
     */
    public fun getTemporalFeedProvider(url: String, overrideName: String?): NewsFeedProviderImpl =
        newsFeedProviderFactory(url, overrideName, null)

    public fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        // Returns at once; deletion happens later on the CPU executor.
        backgroundExecutor.execute {
            val currentActiveFolders = currentActiveFeedUrls
                .map { url ->
                    val safeFolderName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)
                    File(assetsBaseDir, safeFolderName)
                }

            // listFiles returns null when the base directory is missing or unreadable, and then
            // nothing is deleted.
            File(assetsBaseDir).listFiles()?.forEach { file ->
                // Folders belonging to local tab groups are kept
                val matchedFolder = localTabGroupIds?.firstOrNull { elementName ->
                    file.name.startsWith(elementName)
                }

                // A folder is deleted only if it matches no active URL folder and its name starts
                // with no local tab group id. For example, with the id "local", a folder named
                // "local_sports" is kept.
                if (currentActiveFolders.contains(file).not() && matchedFolder == null) {
                    Helpers.deleteDirectory(file)
                }
            }
        }
    }
}

/**
 * The token that a feed with this mode sends as its bearer token (refreshed by the login manager where it has
 * expired), or null when the feed sends no authorization.
 */
private suspend fun NewsFeedClientConfiguration.AuthRefreshMode.refresh(
    entitlementsProvider: EntitlementsProvider?,
    oAuth2LoginManager: OAuth2LoginManager?,
): String? {
    // NoAuthorization returns null at once; both authorization modes carry a token source.
    val source = when (this) {
        NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization -> return null
        is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization -> source
        is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> source
    }
    // A missing entitlements provider or login manager yields a null token rather than an error.
    return when (source) {
        NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN -> entitlementsProvider?.jwt
        NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID -> oAuth2LoginManager?.idToken()
        NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS -> oAuth2LoginManager?.accessToken()
    }
}
