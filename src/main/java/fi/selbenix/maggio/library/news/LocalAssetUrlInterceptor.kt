/*
 * Serves WebView requests whose URL starts with the configured interception prefix. It answers
 * them from local asset files, from the news networking layer, or with a generated mraid.js
 * script. It returns null so the WebView loads the URL normally otherwise. interceptRequest parses
 * the path: a first segment of "app-assets" serves a file directly; otherwise an optional
 * "injectionContext-<id>" second segment is removed, then either a "global" first segment or an
 * encoded source and article pair picks the branch. File lookups go through assetFile, which keeps
 * paths inside the assets directory, and every error becomes an HTML response built by
 * htmlResponse.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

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
 * assetsDir and mraidFileProvider are lambdas evaluated on each request, so a changed directory or
 * script file takes effect without recreating the interceptor. Both executors are only handed on
 * to NewsLocalFileResponse for file streaming.
 */
public class LocalAssetUrlInterceptor(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val localeContext: LocaleContext
) {

    private val mimeTypeMap = MimeTypeMap.getSingleton()

    /**
     * Returns null only when interception is disabled or the URL lacks the prefix. Every other
     * outcome is a response, errors included. The mraid branch with an article blocks the calling
     * thread until the article fetch finishes.
     */
    public fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        if (!isUrlInterceptionEnabled) {
            return null
        }

        if (!request.url.toString().startsWith(urlInterceptionPrefix)) {
            return null
        }

        Log.debug("Intercepting request for URL: ${request.url}")

        val pathSegments = request.url.pathSegments
        // A path like /app-assets/css/a.css is served without source or article segments. A
        // missing or different first segment falls through to the routed handling below.
        val isAppAsset = pathSegments.getOrNull(0)?.equals("app-assets") ?: false
        val targetFile: File
        val mimeType: String

        if (isAppAsset) {
            // Strips "/app-assets/" and resolves the remainder under the assets directory. Because
            // assetFile returns null for paths that resolve outside it, "/app-assets/../x" gives
            // 404.
            val file = assetFile(request.url.path?.removePrefix("/app-assets/").orEmpty()) ?: return notFoundResponse()
            if (!file.exists()) {
                return notFoundResponse()
            } else {
                return NewsLocalFileResponse.Factory.create(
                    filePath = file.absolutePath,
                    mimeType = mimeTypeForFile(request.url),
                    executor = executor,
                    callbackExecutor = callbackExecutor
                )
            }
        }

        // Every remaining route reads segments 0 and 1, so fewer than two segments gives 400.
        if (request.url.pathSegments.size < 2) {
            return badRequestResponse()
        }

        val remainingPathSegments = request.url.pathSegments.toMutableList()
        // An optional "injectionContext-<id>" segment may follow the first path segment
        val injectionId: String?
        val injectionSecondPathComponent = remainingPathSegments[1]
        // For example, /src/injectionContext-42/art/x.js gives injectionId "42" and leaves the
        // segments [src, art, x.js].
        if (injectionSecondPathComponent.startsWith("injectionContext-")) {
            injectionId = injectionSecondPathComponent.substringAfter("injectionContext-")
            remainingPathSegments.removeAt(1)
        } else {
            injectionId = null
        }

        when (remainingPathSegments[0]) {
            "global" -> {
                // For /global/app-assets/mraid.js the joined path is "app-assets/mraid.js".
                val urlPathWithoutServerAndGlobal = remainingPathSegments.subList(1, remainingPathSegments.size)
                val pathWithoutInjectionId = urlPathWithoutServerAndGlobal.joinToString("/")
                when (pathWithoutInjectionId) {
                    "app-assets/mraid.js" -> {
                        val mraidFile = mraidFileProvider()
                        // When the provider has no mraid file, the result is 500, not 404.
                        return mraidFile?.absoluteFile?.let { handleMraid(file = it, injectionId = injectionId) } ?: internalErrorResponse()
                    }
                    else -> {
                        if (!pathWithoutInjectionId.startsWith("app-assets/")) {
                            return notFoundResponse()
                        }

                        // Drops the leading "app-assets" segment, so /global/app-assets/js/a.js
                        // maps to js/a.js under the assets directory.
                        targetFile = assetFile(urlPathWithoutServerAndGlobal.subList(1, urlPathWithoutServerAndGlobal.size).joinToString("/")) ?: return notFoundResponse()
                        if (!targetFile.exists()) {
                            return notFoundResponse()
                        }

                        mimeType = mimeTypeForFile(request.url)
                    }
                }
            }

            else -> {
                // Segment 0 is the encoded news source and segment 1 the encoded article id, where
                // "_" means no article id. The rest is a path inside the article.
                val source = NewsArticleHttpServer.decode(remainingPathSegments[0])
                val articleId = if (remainingPathSegments[1] == "_") null else NewsArticleHttpServer.decode(remainingPathSegments[1])
                val nonEscapedPath = remainingPathSegments.subList(2, remainingPathSegments.size).joinToString("/")
                when (nonEscapedPath) {
                    "mraid.js",
                    "app-assets/mraid.js",
                        -> {
                        val mraidFile = mraidFileProvider()
                        return mraidFile?.absoluteFile?.let {
                            handleMraid(
                                file = it,
                                newsSource = source,
                                articleId = articleId,
                                injectionId = injectionId
                            )
                        } ?: internalErrorResponse()
                    }

                    else -> {
                        // An empty path is the article page itself. Its failures still answer 200
                        // with the localized error HTML, so the WebView shows a readable page
                        // instead of an HTTP error.
                        if (nonEscapedPath.isEmpty()) {
                            val newsNetworking = getNewsNetworking() ?: return okBadRequestResponse()
                            return when (val result = newsNetworking.fetchArticleHtml(source, articleId)) {
                                is NewsNetworkingResult.ContentError -> okInternalErrorResponse()
                                is NewsNetworkingResult.DownloadError -> okInternalErrorResponse()
                                is NewsNetworkingResult.HttpError -> okNotFoundResponse()
                                is NewsNetworkingResult.Ok -> WebResourceResponse(result.mimeType, "utf-8", result.content)
                            }
                        }

                        // Any path outside app-assets is fetched as an article resource, and its
                        // failures map to real status codes: 500 for content or download errors,
                        // 404 for HTTP errors.
                        if (!nonEscapedPath.startsWith("app-assets/")) {
                            val newsNetworking = getNewsNetworking() ?: return badRequestResponse()
                            return when (val result = newsNetworking.fetchArticleAsset(source, articleId, nonEscapedPath)) {
                                is NewsNetworkingResult.ContentError -> internalErrorResponse()
                                is NewsNetworkingResult.DownloadError -> internalErrorResponse()
                                is NewsNetworkingResult.HttpError -> notFoundResponse()
                                is NewsNetworkingResult.Ok -> WebResourceResponse(result.mimeType, "utf-8", result.content)
                            }
                        }

                        // Index 3 skips the source, the article id and "app-assets", so [src, art,
                        // app-assets, img, a.png] maps to img/a.png.
                        targetFile = assetFile(remainingPathSegments.subList(3, remainingPathSegments.size).joinToString("/")) ?: return notFoundResponse()
                        if (!targetFile.exists()) {
                            return notFoundResponse()
                        }

                        mimeType = mimeTypeForFile(request.url)
                    }
                }
            }
        }

        // Reached only from the two asset-file branches, which are the only ones that assign
        // targetFile and mimeType.
        return WebResourceResponse(
            mimeType,
            "utf-8",
            NewsLocalFileResponse.Factory.createFileWaitingInputStream(
                filePath = targetFile.absolutePath,
                executor = executor,
                callbackExecutor = callbackExecutor
            )
        )
    }

    /**
     * Fills the stream when the Single from generateMraidInjectionContext completes. On error the
     * stream still receives bytes, empty ones, so it is never left unfilled.
     */
    private fun addMraidToStream(
        mraidScript: String,
        stream: BlockingFileInputStream,
        injectionId: String?
    ) {
        generateMraidInjectionContext(injectionId).subscribeBy(
            onError = {
                Log.warn("Error creating Mraid injection context: $it")
                stream.bytesAreInMemory(byteArrayOf())
            },
            onSuccess = { mraidInjectionContextScript ->
                stream.bytesAreInMemory(
                    """
                        $mraidScript
                        
                        $mraidInjectionContextScript
                    """.encodeToByteArray()
                )
            }
        )
    }

    /**
     * Fetches the feed article, then writes the script plus that article's injection context. It
     * returns 400 without news networking, and a 404 with a JavaScript content type when the
     * script file cannot be read or the fetch fails.
     */
    private fun handleMraid(file: File, newsSource: String, articleId: String?, injectionId: String?): WebResourceResponse {
        val newsNetworking = getNewsNetworking() ?: return badRequestResponse()
        val mraidScript = Helpers.loadStringFromDisk(file) ?: return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
        // A count of one is released by whichever of onError and onSuccess runs, so await returns
        // after exactly one outcome.
        val latch = CountDownLatch(1)

        // Written in the subscription callback and read after await. The latch's countDown/await
        // ordering makes this write visible to the reading thread.
        var article: NewsArticleFeedArticle? = null
        newsNetworking
            .articleFeedArticle(newsSource, articleId)
            .map { it.article }
            .subscribeBy(
                onError = {
                    Log.warn("Error creating Mraid injection context for $newsSource/$articleId: $it")
                    latch.countDown()
                },
                onSuccess = {
                    article = it
                    latch.countDown()
                }
            )

        // Blocks until the article has been fetched or the fetch has failed
        latch.await()

        return article?.let {
            val stream = BlockingFileInputStream()
            addMraidToStream(mraidScript = mraidScript, stream = stream, article = it, injectionId = injectionId)
            WebResourceResponse(
                "application/javascript",
                "utf-8",
                stream
            )
        } ?: htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
    }

    /**
     * The article's injection context is interpolated directly after the script, so the stream is
     * filled before handleMraid returns the response.
     */
    private fun addMraidToStream(mraidScript: String, stream: BlockingFileInputStream, article: NewsArticleFeedArticle, injectionId: String?) {
        stream.bytesAreInMemory(
            """
            $mraidScript
            
            ${generateMraidInjectionContext(article, injectionId)}
        """.encodeToByteArray()
        )
    }

    /**
     * Variant without an article, used for /global/app-assets/mraid.js. The stream is returned at
     * once, while its content may still depend on the pending injection-context Single.
     */
    private fun handleMraid(file: File, injectionId: String?): WebResourceResponse {
        val mraidScript = Helpers.loadStringFromDisk(file) ?: return htmlResponse(HttpResponse.NotFound, contentType = "application/javascript")
        val stream = BlockingFileInputStream()
        addMraidToStream(mraidScript = mraidScript, stream = stream, injectionId = injectionId)
        return WebResourceResponse(
            "application/javascript",
            "utf-8",
            stream
        )
    }

    private fun badRequestResponse() = htmlResponse(HttpResponse.BadRequest)
    private fun internalErrorResponse() = htmlResponse(HttpResponse.InternalError)
    private fun notFoundResponse() = htmlResponse(HttpResponse.NotFound)
    /**
     * These three variants answer 200 with the localized error page. They are used only by the
     * article-page branch.
     */
    private fun okBadRequestResponse() = htmlResponse(HttpResponse.Ok, errorHtml())
    private fun okInternalErrorResponse() = htmlResponse(HttpResponse.Ok, errorHtml())
    private fun okNotFoundResponse() = htmlResponse(HttpResponse.Ok, errorHtml())

    /**
     * The message is read from localeContext on each call, so the page follows the current locale.
     */
    private fun errorHtml(): String = """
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

    /**
     * Pairs of status code and reason phrase that htmlResponse passes to WebResourceResponse.
     */
    public interface HttpResponse {
        public val statusCode: Int
        public val reasonPhrase: String

        public data object BadRequest : HttpResponse {
            override val statusCode: Int = 400
            override val reasonPhrase: String = "Bad Request"
        }

        public data object InternalError : HttpResponse {
            override val statusCode: Int = 500
            override val reasonPhrase: String = "Internal Error"
        }

        public data object NotFound : HttpResponse {
            override val statusCode: Int = 404
            override val reasonPhrase: String = "Not Found"
        }

        public data object Ok : HttpResponse {
            override val statusCode: Int = 200
            override val reasonPhrase: String = "OK"
        }
    }

    /**
     * Headers are always empty. The default empty body gives a zero-length stream for the plain
     * error responses.
     */
    private fun htmlResponse(
        response: HttpResponse,
        body: String = "",
        contentType: String = "text/html",
    ) = WebResourceResponse(contentType, "utf-8", response.statusCode, response.reasonPhrase, emptyMap(), body.byteInputStream())

    /**
     * Returns null when the async provider or its networking is absent, or when fetchArticle
     * yields null.
     */
    public fun getFullArticle(publisherId: String, articleId: String?): NewsArticleFeedArticle? {
        return getNewsNetworking()?.fetchArticle(publisherId, articleId)?.article
    }

    /**
     * Derives the type from the full request URL string, not from the resolved file path.
     */
    private fun mimeTypeForFile(uri: Uri) = uri.toString().let { mimeType(it, mimeTypeMap) }

    /**
     * Returns the file only if its canonical path equals the base or lies beneath it, so ".."
     * segments or links that lead elsewhere give null. An IOException while canonicalizing also
     * gives null.
     */
    private fun assetFile(relativePath: String): File? {
        val base = assetsDir() ?: ""
        val file = File(base, relativePath)
        return try {
            // A null assetsDir is checked against the filesystem root. trimEnd avoids a doubled
            // separator, and the appended separator makes base /data/a accept /data/a/x.css but
            // reject /data/ab/x.css.
            val basePath = (if (base.isEmpty()) File(File.separator) else File(base)).canonicalPath
            val filePath = file.canonicalPath
            if (filePath == basePath || filePath.startsWith(basePath.trimEnd(File.separatorChar) + File.separator)) file else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    /**
     * Read from the user profile on every request. When the app config is missing, interception is
     * disabled.
     */
    private val isUrlInterceptionEnabled: Boolean
        get() = Provider.static.userProfile.appConfig?.isUrlInterceptionEnabled ?: false

    /**
     * Also read per request, so a changed prefix applies immediately.
     */
    private val urlInterceptionPrefix: String
        get() = Provider.static.userProfile.urlInterceptionPrefix

    /**
     * Null when the async provider is unavailable. Callers map this to 400 or to a 200 error page.
     */
    private fun getNewsNetworking(): NewsNetworking? {
        return Provider.async?.newsNetworking
    }

}
