/*
 * NanoHTTPD server on the given port that hands each request to the response provider.
 */
package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

internal class NewsArticleHttpServerImplementation(
    private val responseProvider: HttpServerResponseProvider,
    port: Int,
) : NanoHTTPD(port) {

    /**
     * A null session gets an empty internal-error HTML response instead.
     */
    override fun serve(session: IHTTPSession?): Response =
        session?.let { responseProvider.handleRequest(it) }
            ?: newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_HTML, "")
}
