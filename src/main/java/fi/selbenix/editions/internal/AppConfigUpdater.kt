/*
 * Builds one appconfig download when constructed and offers one call that runs it and reports a
 * true or false outcome. UrlProvider is configured with the context and app id before the
 * appconfig URL is read from it.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater<T : SdkConfig>(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider
) {
    private val appconfigDownload: AppconfigDownload<T>

    init {
        // Runs first, so getAppconfigUrl below is called only after UrlProvider has this context
        // and app id.
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(
            UrlProvider.getAppconfigUrl(),
            downloadFactory,
            downloadQueue,
            appconfigStore,
            preferences,
            networkStateProvider
        )
    }

    fun updateAppConfig(callback: (success: Boolean) -> Unit) {
        // Any result other than FAILED counts as success, so every other Result value reports true
        // to the callback.
        appconfigDownload.download { result -> callback(result != EtagDownload.Result.FAILED) }
    }
}
