/*
 * Fetches the app config from a service endpoint with a conditional request keyed on the stored
 * ETag, and stores it in the user profile only after the asset pack it names has downloaded.
 * updateAppConfigAndAssetPack is the entry point: it builds the query URL, makes the request, and
 * hands a 200 response with a body to setAppConfig. On a 304, a failed request or any other status
 * it calls ensureAssetPack instead. ensureAssetPack downloads the pack for whatever config the
 * profile already holds, so a failed update still tries to keep a pack in place for the current
 * config.
 */
package fi.selbenix.maggio.library.service

import android.content.Context
import android.net.Uri
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.extensions.optStringOrNull
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Librarian
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import java.net.URL

/**
 * Handles updating the [fi.selbenix.maggio.library.io.model.AppConfig] of [UserProfile].
 */
class AppConfigUpdater(
    private val context: Context,
    private val appId: String,
    private val userProfile: UserProfile,
    private val serviceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    /**
     * Outcome of an update, each carrying the HTTP status; Failed with 0 means no response was
     * received.
     */
    sealed interface Result {
        data class Updated(override val httpStatusCode: Int) : Result
        data class NotUpdated(override val httpStatusCode: Int) : Result
        data class Failed(override val httpStatusCode: Int) : Result

        val httpStatusCode: Int
    }

    /**
     * Returns false without downloading when the profile holds no config; otherwise returns the
     * downloader's result for that config's manifest URL.
     */
    private suspend fun ensureAssetPack(): Boolean {
        val appConfig = userProfile.appConfig ?: return false
        return assetPackDownloader.downloadAssetPack(appConfig.assetPackManifestUrl).valueOrThrow()
    }

    /**
     * Returns false only when the pack download reports false, and in that case the config is not
     * stored; must be called on the main thread.
     */
    private suspend fun setAppConfig(
        appConfigJson: String,
        eTag: String?,
    ): Boolean {
        Assertions.assertMainThread()

        if (appConfigJson.isBlank()) {
            // A blank appconfig is ignored and counts as success.
            return true
        }

        val json: JSONObject? = try {
            JSONObject(appConfigJson)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        if (json == null) {
            // An unparseable appconfig is ignored and counts as success.
            return true
        }

        // The manifest URL is passed to the downloader as is, even when it is absent and so null.
        val assetPackId: String? = json.optStringOrNull("asset_pack_manifest_url")
        val assetPackDownloaded =
            assetPackDownloader.downloadAssetPack(assetPackId).valueOrThrow()

        if (assetPackDownloaded) {
            // The ETag is stored with the JSON so the next request can send it as If-None-Match.
            userProfile.setAppConfig(appConfigJson, eTag)
            return true
        } else {
            return false
        }
    }

    suspend fun updateAppConfigAndAssetPack(): Result {
        // 0 indicates that the http call couldn't be completed at all.
        val httpDefaultStatusCode = 0

        val buildVersion =
            Librarian.getBuildVersion(context = context)
        val clientVersion =
            Librarian.getClientVersion(context = context)
        val deviceType =
            context.resources.getString(R.string.device_type)
        Log.debug(
            "appId: " +
                "$appId, buildVersion: $buildVersion, " +
                "clientVersion: $clientVersion, deviceType: $deviceType"
        )

        // Build url
        val urlWithParams = Uri.parse(serviceEndpoint).buildUpon()
            .appendQueryParameter(
                "bundle_identifier",
                appId
            )
            .appendQueryParameter(
                "client_version",
                clientVersion
            )
            .appendQueryParameter(
                "build_version",
                buildVersion
            )
            .appendQueryParameter(
                "device_type",
                deviceType
            )
            .build()
        val url = URL(urlWithParams.toString())

        val response = try {
            val request = UrlDownloadRequest(
                url = url,
                headers = userProfile.appConfigETag?.let {
                    mapOf("If-None-Match" to it)
                },
                timeoutMs = 15000,
            )
            urlAsyncFactory.makeMemory(request = request)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        // A null response covers any exception thrown while building or making the request.
        if (response == null) {
            ensureAssetPack()
            return Result.Failed(httpStatusCode = httpDefaultStatusCode)
        }

        val httpStatusCode = response.statusCode

        // A 200 with an empty body skips this branch and ends as Failed(200) below.
        if (httpStatusCode == 200 && response.bytes.isNotEmpty()) {
            val appConfig = String(response.bytes, Charsets.UTF_8)
            val eTag = response.responseHeader("ETag")
            val succeeded = setAppConfig(appConfig, eTag)
            return if (succeeded) {
                Result.Updated(httpStatusCode = httpStatusCode)
            } else {
                // The new config was not stored, so the pack for the previously stored config is
                // ensured instead.
                ensureAssetPack()
                Result.Failed(httpStatusCode = httpStatusCode)
            }
        }

        if (httpStatusCode == 304) {
            Log.info("appconfig not modified")
            // With no stored config a 304 still yields Failed, because ensureAssetPack returns
            // false.
            return if (ensureAssetPack()) {
                Result.NotUpdated(httpStatusCode = httpStatusCode)
            } else {
                Result.Failed(httpStatusCode = httpStatusCode)
            }
        }

        // Any other status, for example 404 or 500, leaves the stored config unchanged.
        Log.warn("unexpected status code from appconfig: $httpStatusCode")
        ensureAssetPack()
        return Result.Failed(httpStatusCode = httpStatusCode)
    }
}
