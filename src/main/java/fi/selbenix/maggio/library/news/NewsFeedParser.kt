/*
 * Turns a news feed JSON string into a NewsFeed by reading it twice: once with a plain Gson into
 * raw article maps, and once with the configured Gson into typed items. Typed articles get
 * depth-first indexes and publisher ids where the feed lacks them. Each typed article is then
 * paired by index path with its raw map, stripped of null values, which becomes its rawValues. The
 * result carries an MD5 hex hash of the whole input string.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.common.RAssert.assert
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.security.MessageDigest
import java.util.Date
import java.util.UUID

object NewsFeedParser {

    /**
     * Item and item-list adapters let the feed hold mixed NewsItem kinds. Byte array fields are
     * read by the article HTML deserializer.
     */
    private val gson: Gson =
        GsonBuilder()
            .registerTypeAdapter(
                TypeToken.getParameterized(List::class.java, NewsItem::class.java).type,
                NewsItemTypeArrayDeserializer(),
            )
            .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
            .registerTypeAdapter(Date::class.java, DateParser())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
            .registerTypeAdapter(
                TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type,
                NewsAssetListDeserializer(),
            )
            .registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
            .create()

    /**
     * Uses a random UUID as the publisher id for each article whose feed gives none.
     */
    @Throws(Exception::class)
    fun parseNewsFeed(json: String?): NewsFeed {
        return parseNewsFeed(json) { UUID.randomUUID().toString() }
    }

    @Throws(Exception::class)
    fun parseNewsFeed(json: String?, publisherIdGenerator: () -> String): NewsFeed {
        if (json == null) {
            throw Exception("Null JSON")
        }
        // This raw pass uses an unconfigured Gson, so it sees plain maps and lists, with photos
        // and assets already removed.
        val rawArticleList = parseRawArticleList(json).filterNotNull()

        val articles = mutableListOf<Map<String, Any?>>()
        for (it in rawArticleList) {
            // Raw maps with layout "ad" are left out. The index a typed article has among
            // NewsArticle items is used directly as its position in this list.
            if (it["layout"] != "ad") {
                articles.add(it)
            }
        }

        // The same string is parsed again, now into typed models through the registered adapters.
        val feed = gson.fromJson(json, NewsFeed::class.java)

        // Indexes are filled in only if some article, at any depth, lacks an original index.
        // Publisher ids are filled in only where feedPublisherId is null.
        feed.items?.let {
            it.addIndexesToArticles()
            it.addPublisherIdToArticles(publisherIdGenerator)
        }

        // Top-level items that are not NewsArticle are dropped, so positions here count articles
        // only.
        val typedArticles = feed.items?.toList().orEmpty().mapNotNull { it as? NewsArticle }

        assert(feed.items != null || feed.asset != null) {
            throw Exception("Feed does not have articles or asset")
        }
        prepareArticles(typedArticles, articles)

        // The hash covers the full input, including ads and heavy fields, so any byte change gives
        // a new hash.
        return feed.copy(contentHash = md5(json).toHex())
    }

    private fun md5(json: String): ByteArray {
        val digest = MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray encodes as UTF-8, so the digest is 16 bytes of the UTF-8 form.
        return digest.digest(json.toByteArray())
    }

    private fun parseRawArticleList(json: String): List<Map<String, Any?>?> {
        val jsonElement: ArticlesDocument = Gson().fromJson(json, object : TypeToken<ArticlesDocument>() {}.type)
        val articles = jsonElement.articles.orEmpty()
        removeHeavyFieldsFromArticles(articles)
        return articles
    }

    private fun prepareArticles(
        articles: List<NewsArticle>,
        rawArticles: List<Map<String, Any?>>
    ) {
        articles.forEachIndexed { index, article ->
            article.prepareFeedArticle(listOf<Int>(index), rawArticles)
        }
    }

    private fun NewsArticle.prepareFeedArticle(
        indexPath: List<Int>,
        rawArticles: List<Map<String, Any?>>
    ) {
        // Null-valued entries are removed before the cast to non-null values.
        @Suppress("UNCHECKED_CAST")
        rawValues = rawArticles.rawArticle(indexPath)?.filterValues { it != null } as Map<String, Any>?
        if (externalBrowserUrl != null) {
            contentExternalUrl = null
        }

        val child = children
        if (child != null) {
            // Each child extends the parent's path. For example, the second child of top-level
            // article 3 gets path [3, 1].
            for ((index, child) in child.withIndex()) {
                child.prepareFeedArticle(indexPath + index, rawArticles)
            }
        }
    }

    // Follows the index path through nested "children" lists to the matching raw article map.
    private fun List<Map<String, Any?>>.rawArticle(indexPath: List<Int>): Map<String, Any?>? {
        // The path must not be empty, since first() throws on an empty list.
        val mapIndex: Int = indexPath.first()
        val map = this[mapIndex]
        if (indexPath.count() == 1) {
            return map
        } else {
            // A path of [3, 1] resolves as this[3]["children"][1]. A missing or non-list children
            // value becomes an empty list.
            return map?.get("children").let {
                if(it is List<*>) {
                    it as List<Map<String, Any?>>
                } else {
                    null
                }
            }.orEmpty().rawArticle(indexPath.drop(1))
        }
    }

    // Drops the photos and assets fields from each raw article and, recursively, from its children.
    private fun removeHeavyFieldsFromArticles(articles: List<MutableMap<String, Any?>?>?) {
        // Maps are changed in place, so the lists returned by parseRawArticleList already lack
        // these fields at every depth.
        articles?.forEach { article ->
            if (article == null) return@forEach
            article.remove("photos")
            article.remove("assets")
            article["children"].let {
                if(it is List<*>) {
                    it as List<MutableMap<String, Any?>?>
                } else {
                    null
                }
            }.let { children ->
                if (children != null) {
                    removeHeavyFieldsFromArticles(children)
                }
            }
        }
    }

    private fun ByteArray.toHex(): String {
        // Each byte becomes two lowercase hex digits, with negative bytes shown unsigned, as in -1
        // to "ff". An MD5 digest therefore gives 32 characters.
        return joinToString("") { "%02x".format(it) }
    }

    fun emptyFeed(url: String = ""): NewsFeed {
        // The hash is that of the empty string, and the feed has no items.
        return NewsFeed(url, md5("").toHex(), emptyList())
    }

    fun singleArticleGson(): Gson {
        // Registers the per-article adapters only. It has no item-list, item or ColorGroup
        // adapters.
        return GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateParser())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
            .registerTypeAdapter(
                TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type,
                NewsAssetListDeserializer(),
            )
            .create()
    }
}

internal fun List<NewsItem>.addIndexesToArticles() {
    if (allArticlesHaveOriginalIndexes()) return

    // Starting at -1 makes the first generated index 0.
    var i: Int = -1
    addIndexes { ++i }
}

private fun List<NewsItem>.addIndexes(generator: () -> Int) {
    for (item in this) {
        // An index is drawn for every item, even ones that are not articles, and numbering is
        // depth-first. For [A(children B, C), ad, D], A=0, B=1, C=2, the ad takes 3, and D=4.
        val newsIndex = generator.invoke()
        val article = item as? NewsArticle ?: continue

        article.overriddenOriginalIndex = newsIndex
        val children = article.children ?: continue
        children.addIndexes(generator)
    }
}

internal fun List<NewsItem>.addPublisherIdToArticles(publisherIdGenerator: () -> String) {
    for (item in this) {
        val article = item as? NewsArticle ?: continue
        if (article.feedPublisherId == null) {
            article.overriddenPublisherId = publisherIdGenerator.invoke()
        }

        val children = article.children ?: continue
        children.addPublisherIdToArticles(publisherIdGenerator)
    }
}

/**
 * Returns false at the first article, at any depth, whose feedOriginalIndex is null. Items that
 * are not articles are not checked.
 */
private fun List<NewsItem>.allArticlesHaveOriginalIndexes(): Boolean {
    for (item in this) {
        val article = item as? NewsArticle ?: continue

        if (article.feedOriginalIndex == null) {
            return false
        }

        val children = article.children
        if (children != null && !children.allArticlesHaveOriginalIndexes()) {
            return false
        }
    }
    return true
}
