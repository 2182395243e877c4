/*
 * Builds analytics events for news articles. Article events get one attribute named "article"
 * holding the article's raw values, taken either from an article already at hand or fetched by
 * publisher id and content hash through the news networking provider. articleEventWithName sets
 * gesture, navigation source, section and paymeter attributes before that enrichment, and
 * onArticlesViewClosed hands the resulting Single to LibraryAnalytics.write.
 * analyticsSectionDataFromTabConfig turns a tab's analytics data into a map.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import io.reactivex.Single
import java.util.Locale

/**
 * Resolves newsNetworking, fetches the feed article, unwraps its article, then delegates to the
 * overload below to add the article parameters.
 */
fun libraryEventWithArticleParameters(
    sourceEvent: Event,
    publisherId: String,
    contentHash: String?
): Single<Event> =
    Provider
        .asyncOptionalSingle { newsNetworking }
        .flatMap {
            it.value?.articleFeedArticle(
                publisherId,
                contentHash
            )
        }
        .map { it.article }
        .flatMap {
            libraryEventWithArticleParameters(sourceEvent, it)
        }

fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticleFeedArticle): Single<Event> {
    val parameters = analyticsParametersFromArticleFeedArticle(article)
    var event = sourceEvent
    // Each parameter is applied in turn by chaining withAttribute results; with the single
    // "article" entry, the event gains exactly one attribute.
    for ((key, value) in parameters) {
        event = event.withAttribute(key, value)
    }
    // The event is already complete here; fromCallable only wraps it so both overloads return a
    // Single.
    return Single.fromCallable { event }
}

/**
 * Returns the raw values unchanged, which may be null.
 */
fun analyticsDataFromArticle(article: NewsArticleFeedArticle) =
    article.rawValues

fun analyticsParametersFromArticleFeedArticle(
    article: NewsArticleFeedArticle
): Map<String, Any?> {
    // A null rawValues becomes an empty map, so the "article" attribute is always present.
    return mapOf(
        Pair("article", article.rawValues ?: emptyMap<String, Any?>())
    )
}

/**
 * Returns null when there is no tab configuration or when Jackson cannot read its analyticsData as
 * a HashMap; the parse exception is swallowed.
 */
fun analyticsSectionDataFromTabConfig(tabConfiguration: TabConfiguration?): HashMap<*, *>? {
    if (tabConfiguration == null) {
        return null
    }
    val objectMapper = ObjectMapper()
    return try {
        objectMapper.readValue(
            tabConfiguration.analyticsData,
            HashMap::class.java
        ) as HashMap<*, *>
    } catch (e: Exception) {
        null
    }
}

fun articleEventWithName(
    eventName: String,
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    sectionId: String,
    entitlementsRemaining: Int,
    entitlementsConsumed: Int,
    entitlementsFreeArticlesForPeriod: Int,
    entitlementsConsumedFree: Boolean
): Single<Event> {
    return libraryEventWithArticleParameters(
        Event.create(eventName)
            .withAttribute("Gesture", gesture.value)
            .withAttribute(
                "NavigationSource", navigationSource
                    .stringRepresentation()
                    .lowercase(Locale.ROOT)
            )
            .withAttribute("Section", sectionId)
            .withAttribute("PaymeterRemainingCount", entitlementsRemaining)
            .withAttribute("PaymeterConsumedCount", entitlementsConsumed)
            .withAttribute("FreeArticlesForPeriod", entitlementsFreeArticlesForPeriod)
            .withAttribute("PaymeterConsumed", entitlementsConsumedFree)
            .also {
                // also returns the same event, so setAttribute must change it in place for the
                // push notification data to reach the final event.
                if (navigationSource is NavigationSource.PushNotification) {
                    it.setAttribute(
                        "push_notification",
                        navigationSource.data
                    )
                }
            },
        article.publisherId,
        article.contentHash
    )
}

fun onArticlesViewClosed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    sectionId: String,
    entitlementsRemaining: Int,
    entitlementsConsumed: Int,
    entitlementsFreeArticlesForPeriod: Int,
    entitlementsConsumedFree: Boolean,
) {
    // Writes the "Article: closed" event; the article lookup runs inside the Single passed here.
    LibraryAnalytics
        .write(
            articleEventWithName(
                "Article: closed", article, navigationSource, gesture, sectionId,
                entitlementsRemaining,
                entitlementsConsumed,
                entitlementsFreeArticlesForPeriod,
                entitlementsConsumedFree,
            )
        )
}
