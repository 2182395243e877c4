/*
 * Builds authenticated HTTP request descriptions for a list service rooted at baseUrl. PUT and
 * DELETE requests target baseUrl/listId/itemId, and getAllRequest targets baseUrl itself with
 * UrlDownloadRequest's default method. Each request reads a fresh token from jwtProvider when it
 * is built, so building throws AuthenticationNotFoundException if there is no token or the token
 * has no subject. This class only builds the requests; sending them is up to the caller.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.entitlements.Jwt

import java.net.URL

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ListAPI(
    private val baseUrl: String,
    private val jsonSerialization: Json,
    private val jwtProvider: () -> String?,
) {
    /**
     * Parsed once. buildUpon works on a copy, so appending paths never changes this base.
     */
    private val uri = Uri.parse(baseUrl)

    // Requires a token with a subject, otherwise the user is not authenticated
    private fun headers() = jwtProvider()?.let {
        val jwt = Jwt(it)
        jwt.sub?.let {
            // The raw token string goes into the header; the decoded subject only decides whether
            // any header is sent.
            mapOf("Authorization" to "Bearer ${jwt.jwt}")
        }
    } ?: throw AuthenticationNotFoundException()

    fun addRequest(
        listId: String,
        itemId: String,
        content: Map<String, *>
    ): UrlDownloadRequest {
        val uri = uri.buildUpon().apply {
            appendPath(listId)
            appendPath(itemId)
        }.build().toString()
        // An empty content map sends a PUT with no body and no content type. Otherwise the body is
        // JSON such as {"properties":{"note":"x"}}.
        val contentType = content.isNotEmpty().let { if (it) ContentType.JSON else null }
        val body = content.isNotEmpty().let {
            if (it) jsonSerialization.encodeToString(mapOf("properties" to content)) else null
        }
        return UrlDownloadRequest(
            URL(uri),
            URLDownload.RequestMethod.PUT,
            headers(),
            contentType = contentType,
            body = body,
        )
    }

    fun deleteRequest(listId: String, itemId: String): UrlDownloadRequest {
        val uri = uri.buildUpon().apply {
            appendPath(listId)
            appendPath(itemId)
        }.build().toString()
        return UrlDownloadRequest(
            URL(uri),
            URLDownload.RequestMethod.DELETE,
            headers(),
        )
    }

    fun getAllRequest() = UrlDownloadRequest(
        URL(baseUrl),
        headers = headers(),
    )
}
