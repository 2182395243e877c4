package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Downloads the app config from [appconfigUrl] into [appconfigStore]. The ETag of the stored config is kept in
 * [preferences] so that an unchanged config is not downloaded again.
 *
 * @param command makes the download.
 * @param download the queue that carries it out.
 */
class AppconfigDownload<T : SdkConfig>(
    private val appconfigUrl: URL,
    private val command: UrlDownloadFactory,
    private val download: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
) {

    /**
     * Downloads the config; [completion] gets [EtagDownload.Result.FAILED] also when there is no connection or the
     * downloaded config can't be parsed.
     */
    fun download(completion: (EtagDownload.Result) -> Unit) {
        if (!networkStateProvider.isInternetConnectionAvailable()) {
            completion(EtagDownload.Result.FAILED)
            return
        }
        val etagDownload = EtagDownload(command.downloadToMemory(appconfigUrl), download)
        etagDownload.download(object : EtagDownload.Delegate {
            // Without a stored config, the ETag of an earlier download must not spare a new one
            override fun getEtag(): String? =
                if (appconfigStore.appconfig != null) preferences.getString(KEY_APPCONFIG_ETAG, null) else null

            override fun setEtag(etag: String?) {
                preferences.editAndApply { putString(KEY_APPCONFIG_ETAG, etag) }
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                if (result == EtagDownload.Result.SUCCESS && !appconfigStore.setAppConfig(download.responseAsUTF8String)) {
                    setEtag(null)
                    completion(EtagDownload.Result.FAILED)
                } else {
                    completion(result)
                }
            }
        })
    }

    private companion object {
        private const val KEY_APPCONFIG_ETAG = "richieappconfigetag"
    }
}
