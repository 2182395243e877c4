/*
 * Builds URLs for the local article server. Every URL starts with the provider's prefix, then
 * ":port" only for positive ports, then a slash. After that comes either an article path
 * (publisher/hash/) or a global app-assets path. Article asset URLs extend the article URL, so
 * both share the same encoding.
 */
package fi.selbenix.maggio.library.news

import java.net.URI

class NewsArticleHttpUrlFactory(private val urlInterceptionPrefixProvider: () -> String) {

    /**
     * Read on every access, so a changed prefix applies to URLs built later.
     */
    private val urlInterceptionPrefix: String get() = urlInterceptionPrefixProvider.invoke()

    /**
     * The path is appended raw, without encoding.
     */
    fun appAsset(port: Int, path: String, subPath: String? = null): String {
        return appAssets(port, subPath) + path
    }

    fun articleUrl(port: Int, article: NewsArticle): String {
        return articleUrl(port, article.publisherId, article.contentHash)
    }

    fun appAsset(port: Int, path: URI, subPath: String? = null): String {
        return appAssets(port, subPath) + path
    }

    /**
     * Both segments go through NewsArticleHttpServer.encode. A null hash becomes the literal
     * segment "_".
     */
    fun articleUrl(port: Int, publisherId: String, contentHash: String?): String =
        buildString {
            append(prefix(port))
            append(NewsArticleHttpServer.encode(publisherId))
            append("/")

            if (contentHash != null) {
                append(NewsArticleHttpServer.encode(contentHash))
            } else {
                append("_")
            }

            append("/")
        }

    /**
     * subPath is inserted as given, so it needs its own trailing slash to stay a separate segment.
     */
    fun appAssets(port: Int, subPath: String? = null): String =
        buildString {
            append(prefix(port))
            append("global/")

            if (subPath != null) {
                append(subPath)
            }

            append("app-assets/")
        }

    fun articleAssets(port: Int, publisherId: String, contentHash: String?, subPath: String? = null): String =
        buildString {
            append(articleUrl(port, publisherId, contentHash))

            if (subPath != null) {
                append(subPath)
            }

            append("app-assets/")
        }

    private fun prefix(port: Int): String = buildString {
        append(urlInterceptionPrefix)
        // A port of zero or below leaves the port out, giving just prefix plus "/".
        if (port > 0) {
            append(":$port")
        }
        append("/")
    }
}
