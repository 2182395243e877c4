/*
 * Resolves an edition's download information as a Single. A token is fetched first unless the
 * edition is free. Then one GET to the metadata URL is made, and its status code and body are
 * mapped either to a DownloadInfo or to a DownloadInfoException. Transport failures are logged and
 * replaced by DownloadInfoException.Network.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.token
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single
import java.net.URL
import java.util.UUID

/**
 * Fetches the download information (archive and metadata URLs, keys) of an edition from
 * `<editions_issue_metadata_url>/<edition uuid>`, telling the server the page variants this
 * device supports, best first. Editions that are not free are fetched with the user's token.
 */
internal class DownloadInfoProvider(
    private val metadataUrl: URL,
    downloadQueue: IUrlDownloadQueue,
    private val tokenProvider: TokenProvider,
    private val variants: Array<String>,
) : EditionsDownloadInfoProvider {
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)

    override fun downloadInfo(uriPath: String, isFree: Boolean): Single<DownloadInfo> {
        // Free editions skip the token provider and go on with an empty Optional.
        val token: Single<Optional<String?>> = if (isFree) {
            Single.just(Optional(null))
        } else {
            // uriPath must be a UUID string: UUID.fromString throws IllegalArgumentException here,
            // before any Single is returned.
            tokenProvider.token(
                TokenProvider.RequestReason.NoToken(UUID.fromString(uriPath)),
                TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD,
            )
        }
        return token.flatMap { optionalToken ->
            val authToken = optionalToken.value
            // An empty token counts as missing, so a non-free edition fails with NoToken before
            // the server is contacted.
            if (!isFree && authToken.isNullOrEmpty()) {
                Single.error(DownloadInfoException.NoToken)
            } else {
                request(uriPath, authToken)
            }
        }
    }

    private fun request(uriPath: String, authToken: String?): Single<DownloadInfo> {
        // A trailing slash on the base is dropped so path segments join with one slash. Example:
        // base ending in meta/, uriPath abc and variants [a, b] give meta/abc?variants=a,b.
        val url = URL("${metadataUrl.toString().removeSuffix("/")}/$uriPath?variants=${variants.joinToString(",")}")
        val headers = mutableMapOf<String, String>()
        // A free edition has a null token here and sends no Authorization header.
        if (authToken != null) {
            headers["Authorization"] = "Bearer $authToken"
        }
        return urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url, headers = headers))
            .onErrorResumeNext { error: Throwable ->
                Log.warn(error)
                Single.error(DownloadInfoException.Network)
            }
            .flatMap { response ->
                when (response.statusCode) {
                    // Only a 200 body is decoded as UTF-8 and parsed. The parser's result chooses
                    // between the info, InvalidEntitlements and Unknown.
                    200 -> when (val result = DownloadInfoParser.parse(response.bytes.decodeToString())) {
                        is DownloadInfoParser.Result.Ok -> Single.just(result.downloadInfo)
                        DownloadInfoParser.Result.InvalidEntitlement -> Single.error(DownloadInfoException.InvalidEntitlements)
                        DownloadInfoParser.Result.ParsingFailed -> Single.error(DownloadInfoException.Unknown)
                    }
                    // A 401 is reported like a missing token, and a 403 as NoEntitlements. Any
                    // other status, such as 500, becomes Unknown.
                    401 -> Single.error(DownloadInfoException.NoToken)
                    403 -> Single.error(DownloadInfoException.NoEntitlements)
                    else -> Single.error(DownloadInfoException.Unknown)
                }
            }
    }
}
