/*
 * Runs a local HTTP endpoint that serves news article pages, their assets, bundled app files and
 * an mraid.js script. Each request path is routed to a file under the assets directory, to content
 * fetched through the news networking layer, or to mraid.js with an injection context appended.
 * The inner NanoHTTPD server is built with this object as its HttpServerResponseProvider, and it
 * is started or stopped only while URL interception is off in the app config. Local files are
 * streamed on the given executors, and mraid output goes through an in-memory
 * BlockingFileInputStream. Failures loading a full article page answer 200 with a localized error
 * page, while asset and script failures use real HTTP statuses.
 */
package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.newChunkedResponse
import fi.iki.elonen.NanoHTTPD.newFixedLengthResponse
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * assetsDir and mraidFileProvider are read on every request, so changes to the directory or script
 * file take effect without restarting the server.
 */
class NewsArticleHttpServer(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    port: Int = 0
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {

    companion object {
        /**
         * Matches the default port of 0, which lets the socket layer pick a free port, so
         * listeningPort is only meaningful after start.
         */
        const val AUTO = 0
        private const val FORWARD_SLASH_REPLACEMENT = "---forward-slash---"

        /**
         * Keeps an id containing slashes inside one path segment, e.g. "a/b" becomes
         * "a---forward-slash---b"; decode applies the reverse replacement.
         */
        fun encode(component: String): String {
            return component.replace("/", FORWARD_SLASH_REPLACEMENT)
        }

        fun decode(component: String): String {
            return component.replace(FORWARD_SLASH_REPLACEMENT, "/")
        }
    }

    private val server = NewsArticleHttpServerImplementation(this, port)
    private val localeContext: LocaleContext = Provider.static.localeContext
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Returns -1 while URL interception is enabled, because the server is never started in that
     * mode.
     */
    val listeningPort: Int
        get() = if (!isUrlInterceptionEnabled()) server.listeningPort else -1

    fun start() {
        if (isUrlInterceptionEnabled()) {
            Log.debug("URL interception is enabled, not starting NewsArticleHttpServer")
            return
        }

        // NanoHTTPD's start(timeout, daemon) uses a 5000 ms socket read timeout and a non-daemon
        // listener thread.
        server.start(5000, false)
        Log.debug("NewsArticleHttpServer: Starting at port ${listeningPort}")
    }

    /**
     * Mirrors start: with interception enabled there is no running server to stop.
     */
    fun stop() {
        if (isUrlInterceptionEnabled()) {
            return
        }
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port ${listeningPort}")
    }

    // HttpServerResponseProvider

    override fun handleRequest(session: IHTTPSession): Response {
        // Accepted shapes are "/app-assets/<path>", "/global/[injectionContext-X/]<path>" and
        // "/<publisher>/[injectionContext-X/]<article or _>/<path>".
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")

        if (session.uri.startsWith("/app-assets/")) {
            // assetFile returns null for paths that resolve outside the assets directory, and
            // those requests get 404.
            val file = assetFile(session.uri.removePrefix("/app-assets/")) ?: return notFoundResponse()
            if (!file.exists()) {
                return notFoundResponse()
            }

            return newChunkedResponse(
                Response.Status.OK,
                mimeTypeForFile(session.uri),
                NewsLocalFileResponse.Factory.createFileWaitingInputStream(
                    file.absolutePath,
                    executor,
                    callbackExecutor
                )
            )
        }

        // The leading slash yields an empty first element, e.g. "/global/app-assets/a.css" gives
        // ["", "global", "app-assets", "a.css"], so fewer than 3 parts means fewer than two
        // segments.
        val parts = session.uri.split("/").toMutableList()
        if (parts.size < 3) {
            return badRequestResponse()
        }

        val maybeInjectionContext = parts[2]
        var injectionContext: String? = null

        // Removing the marker shifts later segments left, e.g.
        // "/pub1/injectionContext-feed/art9/img.png" gives context "feed" and parts ["", "pub1",
        // "art9", "img.png"].
        if (maybeInjectionContext.startsWith("injectionContext-")) {
            parts.removeAt(2)
            injectionContext = maybeInjectionContext.substringAfter("injectionContext-")
        }

        val file: File

        if (parts[1] == "global") {
            val globalPath = parts.subList(2, parts.size).joinToString("/")
            if (globalPath == "app-assets/mraid.js") {
                return handleMraid(mraidFileProvider()?.absoluteFile, injectionContext)
            }
            if (!globalPath.startsWith("app-assets/")) {
                return notFoundResponse()
            }

            // Index 3 skips "app-assets" at index 2, so "/global/app-assets/css/a.css" resolves to
            // "css/a.css".
            file = assetFile(
                parts.subList(3, parts.size).joinToString(separator = "/")
            ) ?: return notFoundResponse()
            if (!file.exists()) {
                return notFoundResponse()
            }
        } else {
            // An article segment of "_" means no article id, and fetches then receive null.
            val publisherId = decode(parts[1])
            val articleId = if (parts[2] != "_") decode(parts[2]) else null
            val articleAssetPath = parts.subList(3, parts.size).joinToString("/")
            // Both "mraid.js" and "app-assets/mraid.js" under an article get the article-specific
            // script.
            if (articleAssetPath == "mraid.js" || articleAssetPath == "app-assets/mraid.js") {
                return handleMraid(
                    mraidFileProvider()?.absoluteFile,
                    publisherId,
                    articleId,
                    injectionContext
                )
            }

            // An empty asset path requests the article HTML itself; every failure here, including
            // missing networking, answers 200 with the error page rather than an error status.
            if (articleAssetPath.isEmpty()) {
                val networking = getNewsNetworking() ?: return okBadRequestResponse()

                return when (
                    val response = networking.fetchArticleHtml(
                        publisherId,
                        articleId
                    )
                ) {
                    is NewsNetworkingResult.ContentError, is NewsNetworkingResult.DownloadError -> {
                        okInternalErrorResponse()
                    }
                    is NewsNetworkingResult.HttpError -> {
                        okNotFoundResponse()
                    }
                    is NewsNetworkingResult.Ok -> {
                        newChunkedResponse(
                            Response.Status.OK,
                            response.mimeType,
                            response.content
                        )
                    }
                }
            } else if (!articleAssetPath.startsWith("app-assets/")) {
                // Any other relative path is an article asset fetched remotely, and failures map
                // to real 400, 500 or 404 statuses.
                val networking = getNewsNetworking() ?: return badRequestResponse()

                return when (
                    val response = networking.fetchArticleAsset(
                        publisherId,
                        articleId,
                        articleAssetPath
                    )
                ) {
                    is NewsNetworkingResult.ContentError, is NewsNetworkingResult.DownloadError -> {
                        internalErrorResponse()
                    }
                    is NewsNetworkingResult.HttpError -> {
                        notFoundResponse()
                    }
                    is NewsNetworkingResult.Ok -> {
                        newChunkedResponse(
                            Response.Status.OK,
                            response.mimeType,
                            response.content
                        )
                    }
                }
            }

            // At this point the path _does_ start with "app-assets/"

            file = assetFile(
                parts.subList(4, parts.size).joinToString(separator = "/")
            ) ?: return notFoundResponse()
            // The file was resolved from the parts after index 3, dropping "app-assets", e.g.
            // "/pub1/art9/app-assets/fonts/a.ttf" gives "fonts/a.ttf".
            if (!file.exists()) {
                return notFoundResponse()
            }
        }

        // The MIME type comes from the whole request URI, so the extension of its last segment
        // decides it.
        return newChunkedResponse(
            Response.Status.OK,
            mimeTypeForFile(session.uri),
            NewsLocalFileResponse.Factory.createFileWaitingInputStream(
                file.absolutePath,
                executor,
                callbackExecutor
            )
        )
    }

    // NewsArticleHttpServerFullArticleProvider

    override fun getFullArticle(publisherId: String, articleId: String?): NewsArticleFeedArticle? {
        // Yields null both when networking is unavailable and when the fetch returns no result.
        val networking = getNewsNetworking() ?: return null
        return networking.fetchArticle(publisherId, articleId)?.article
    }

    // Private

    private fun getNewsNetworking(): NewsNetworking? {
        // Null until the async provider exists, which callers treat as a missing service.
        return Provider.async?.newsNetworking
    }

    private fun assetFile(relativePath: String): File? {
        val base = assetsDir().orEmpty()
        // The trailing separator stops a sibling such as "/data/assets2" from passing a prefix
        // check against "/data/assets".
        val basePath = File(base, "").canonicalPath.let {
            if (it.endsWith(File.separator)) it else it + File.separator
        }
        val file = File(base, relativePath)
        // Canonical paths resolve ".." and symlinks, so "../x" under the base fails the check;
        // existence is left to the callers.
        return if (file.canonicalPath.startsWith(basePath)) file else null
    }

    private fun mimeTypeForFile(path: String): String {
        return mimeType(path, mimeTypeMap)
    }

    private fun isUrlInterceptionEnabled(): Boolean {
        // True only when appConfig is present and its flag is true.
        return Provider.static.userProfile.appConfig?.isUrlInterceptionEnabled == true
    }

    /**
     * The only dynamic part is the localized "unable to load article" string, resolved on each
     * call.
     */
    private fun makeErrorHTML(): String {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """
    }

    /**
     * Logs the error status it stands for but sends 200 with the error page; the two other
     * ok-prefixed helpers work the same way.
     */
    private fun okBadRequestResponse(): Response {
        Log.error("Error serving article: ${Response.Status.BAD_REQUEST.getDescription()}")
        return htmlResponse(
            Response.Status.OK,
            makeErrorHTML()
        )
    }

    private fun badRequestResponse(): Response {
        return htmlResponse(Response.Status.BAD_REQUEST)
    }

    private fun okNotFoundResponse(): Response {
        Log.error("Error serving article: ${Response.Status.NOT_FOUND.getDescription()}")
        return htmlResponse(
            Response.Status.OK,
            makeErrorHTML()
        )
    }

    private fun notFoundResponse(): Response {
        return htmlResponse(Response.Status.NOT_FOUND)
    }

    private fun okInternalErrorResponse(): Response {
        Log.error("Error serving article: ${Response.Status.INTERNAL_ERROR.getDescription()}")
        return htmlResponse(
            Response.Status.OK,
            makeErrorHTML()
        )
    }

    private fun internalErrorResponse(): Response {
        return htmlResponse(Response.Status.INTERNAL_ERROR)
    }

    /**
     * Without a body argument an empty HTML body is sent.
     */
    private fun htmlResponse(status: Response.IStatus, body: String? = ""): Response {
        return newFixedLengthResponse(status, "text/html", body)
    }

    private fun handleMraid(
        mraidJavascriptFile: File?,
        injectionContext: String?
    ): Response {
        // A missing script file is a 500, while a file that cannot be read gives a 404 with a null
        // JavaScript body.
        if (mraidJavascriptFile == null) {
            return internalErrorResponse()
        }

        val mraidJs = Helpers.loadStringFromDisk(mraidJavascriptFile)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        val stream = BlockingFileInputStream()
        // The stream goes into the response at once, and its bytes are supplied later through
        // bytesAreInMemory when context generation finishes.
        addMraidToStream(mraidJs, stream, injectionContext)

        return newChunkedResponse(
            Response.Status.OK,
            "application/javascript",
            stream
        )
    }

    private fun handleMraid(
        mraidJavascriptFile: File?,
        publisherId: String,
        articleId: String?,
        injectionContext: String?
    ): Response {
        if (mraidJavascriptFile == null) {
            return internalErrorResponse()
        }

        // Networking is checked before the disk read so an unavailable service answers 400.
        val networking = getNewsNetworking() ?: return badRequestResponse()

        val mraidJs = Helpers.loadStringFromDisk(mraidJavascriptFile)
            ?: return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        // Blocks the request thread until the article fetch has finished
        val latch = CountDownLatch(1)

        var article: NewsArticleFeedArticle? = null
        // Each callback counts the latch down once, so exactly one of them releases the wait
        // below.
        networking.articleFeedArticle(publisherId, articleId)
            .map { it.article }
            .subscribeBy(
                onError = {
                    Log.warn("Error creating Mraid injection context for $publisherId/$articleId: $it")
                    latch.countDown()
                },
                onSuccess = {
                    article = it
                    latch.countDown()
                }
            )
        // await has no timeout, so the request thread waits until the fetch reports success or
        // error.
        latch.await()

        // Stays null after an error callback, which leads to a 404 instead of a script without
        // context.
        if (article != null) {
            val stream = BlockingFileInputStream()
            addMraidToStream(mraidJs, stream, article, injectionContext)

            return newChunkedResponse(
                Response.Status.OK,
                "application/javascript",
                stream
            )
        } else {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)
        }
    }

    private fun addMraidToStream(
        mraidJs: String,
        stream: BlockingFileInputStream,
        injectionContext: String?
    ) {
        // On error the stream receives an empty array, so the client gets an empty 200 body rather
        // than waiting for bytes.
        generateMraidInjectionContext(injectionContext)
            .subscribeBy(
                onError = {
                    Log.warn("Error creating Mraid injection context: $it")
                    stream.bytesAreInMemory(ByteArray(0))
                },
                onSuccess = {
                    stream.bytesAreInMemory(
                        """
                        $mraidJs
                        
                        $it
                    """.encodeToByteArray()
                    )
                }
            )
    }

    private fun addMraidToStream(
        mraidJs: String,
        stream: BlockingFileInputStream,
        article: NewsArticleFeedArticle?,
        injectionContext: String?
    ) {
        // Runs synchronously; a null article makes orEmpty leave only the script text followed by
        // blank lines.
        stream.bytesAreInMemory(
            """
            $mraidJs
            
            ${article?.let { generateMraidInjectionContext(it, injectionContext) }.orEmpty()}
        """.encodeToByteArray()
        )
    }
}

/**
 * The extension is lowercased before lookup, e.g. "/x/font.TTF" becomes "ttf", which the fallback
 * maps to "application/font-sfnt" when the platform has no entry.
 */
fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase()
        ?: return "application/octet-stream"
    // The platform mapping wins; fall back for types it may not know.
    return mimeTypeMap.getMimeTypeFromExtension(extension) ?: when (extension) {
        "js" -> "application/javascript"
        "ttf", "otf" -> "application/font-sfnt"
        else -> "application/octet-stream"
    }
}
