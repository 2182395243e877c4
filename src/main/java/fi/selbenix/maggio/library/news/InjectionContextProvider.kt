/*
 * Builds the JavaScript statement that sets richie.injectedClientContext for mraid pages. The
 * public overloads collect analytics context from the article analytics aggregator, either without
 * an article or for an article that is first fetched through news networking. The internal
 * overload then merges that context with the local news feed ids, an optional OAuth id token and
 * any injection context registered under the diagnostics id. InjectionContextProvider.contexts is
 * the shared registry that this lookup reads.
 */
package fi.selbenix.maggio.library.news

import androidx.annotation.VisibleForTesting
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * The injection contexts of the purchase flow pages, by the id that their URLs carry ("injectionContext-<id>"),
 * so that the mraid.js served for such a page carries the context.
 */
object InjectionContextProvider {
    /**
     * A ConcurrentHashMap, so registering and reading contexts from different threads does not
     * need outside locking. It rejects null keys and values.
     */
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}

fun generateMraidInjectionContext(diagnosticsId: String?): Single<String> {
    val analytics =
        Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson() ?: mapOf()
    // The string is built when this function is called, not when the Single is subscribed. No
    // OAuth token is ever added on this path.
    return Single.just(generateMraidInjectionContext(analytics, diagnosticsId, null))
}

/**
 * referrerType is passed in the diagnostics id position, so it is the key that selects which
 * registered injection context gets merged.
 */
fun generateMraidInjectionContext(article: NewsArticleFeedArticle, referrerType: String?): String {
    val analytics = Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson(article) ?: mapOf()
    return generateMraidInjectionContext(analytics, referrerType, null)
}

fun generateMraidInjectionContext(
    articleId: String?,
    articleFeedIdentifier: String?,
    diagnosticsId: String?,
    oauthIdToken: String?
): Single<String> {
    return if (articleId == null) {
        // Since there is no Richie article, there is no article to add to the JSON.
        val analytics =
            Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson() ?: emptyMap<String, Any>()
        val js = generateMraidInjectionContext(analytics, diagnosticsId, oauthIdToken)
        Single.just(js)
    } else {
        // With an article id, the article is fetched asynchronously and the context is built from
        // its analytics once the fetch succeeds. A failed fetch reaches the subscriber as an error
        // of the returned Single.
        Provider.asyncOptionalSingle {
            newsNetworking
        }.flatMap { networking ->
            networking.value?.articleFeedArticle(articleId, articleFeedIdentifier)
        }.map { articleFeedArticle ->
            val analytics =
                Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsContextJson(articleFeedArticle.article)
                    ?: mapOf()
            generateMraidInjectionContext(analytics, diagnosticsId, oauthIdToken)
        }
    }
}

@VisibleForTesting
internal fun generateMraidInjectionContext(
    articleAnalyticsMap: Map<String, Any?>,
    diagnosticsId: String?,
    oauthIdToken: String?
): String {
    // Copying the input leaves the caller's map untouched. contextJSON is a second copy whose
    // "article" entry is replaced below, while analyticsMap still holds the original value.
    val analyticsMap: MutableMap<String, Any?> = articleAnalyticsMap.toMutableMap()
    val contextJSON: MutableMap<String, Any?> = analyticsMap.toMutableMap()
    val articleMap = analyticsMap.get("article")
    // Move the article data into a dictionary for "article".
    contextJSON["article"] = mutableMapOf("article" to articleMap)

    // Provide the local feeds.
    contextJSON["richie_local_news_ids"] = Provider.static.localNewsFeedIdListManager.ids
    oauthIdToken?.let {
        contextJSON["oauth2_id_token"] = it
    }

    diagnosticsId?.let {
        // Only ids that were registered in the provider contribute anything. putAll runs last, so
        // its keys override "article", "richie_local_news_ids" and "oauth2_id_token".
        val diagnosisContext = InjectionContextProvider.contexts[it]?.context
        diagnosisContext?.let {
            contextJSON.putAll(diagnosisContext)
        }
    }

    // The result is a single JavaScript assignment whose right-hand side is the string form of
    // AnalyticsJsonWrapper built from the merged map.
    return "richie.injectedClientContext = ${AnalyticsJsonWrapper(contextJSON)}"
}
