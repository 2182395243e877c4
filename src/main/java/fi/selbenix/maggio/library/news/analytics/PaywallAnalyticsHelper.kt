/*
 * Writes analytics events for paywall interactions on an article: one when a metered free article
 * is consumed and one when the get-access button is tapped. Both are tagged with the article's
 * publisher and content hash through shared event builders.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource

fun onArticlePaymeterConsumed(
    article: NewsArticle,
    navigationSource: NavigationSource,
    gesture: Gesture,
    section: String,
    paymeterRemainingCount: Int,
    paymeterConsumedCount: Int,
    freeArticlesForPeriod: Int,
    paymeterConsumed: Boolean,
) {
    // The paymeter counts are passed under the builder's entitlement parameter names, and section
    // goes in as sectionId.
    LibraryAnalytics.write(
        articleEventWithName(
            eventName = EVENT_ARTICLE_PAYMETER_CONSUMED,
            article = article,
            navigationSource = navigationSource,
            gesture = gesture,
            sectionId = section,
            entitlementsRemaining = paymeterRemainingCount,
            entitlementsConsumed = paymeterConsumedCount,
            entitlementsFreeArticlesForPeriod = freeArticlesForPeriod,
            entitlementsConsumedFree = paymeterConsumed,
        ),
    )
}

fun onPaymeterGetAccessTapped(article: NewsArticle) {
    LibraryAnalytics.write(
        libraryEventWithArticleParameters(
            sourceEvent = Event.create(EVENT_ARTICLE_GET_ACCESS_TAPPED),
            publisherId = article.publisherId,
            contentHash = article.contentHash,
        ),
    )
}

/**
 * These strings are the recorded event names, so changing the text changes the name under which
 * these events arrive in analytics.
 */
const val EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed"
const val EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped"
