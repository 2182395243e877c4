package fi.selbenix.maggio.library.news

import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response

/**
 * Answers the requests that [NewsArticleHttpServerImplementation] receives.
 */
interface HttpServerResponseProvider {
    fun handleRequest(session: IHTTPSession): Response
}
