/*
 * Turns UI actions into analytics events and hands each one to LibraryAnalytics.write. Every
 * helper creates an Event from a fixed name and adds string-keyed attributes. The article-related
 * helpers add article data through libraryEventWithArticleParameters. onSectionFrontOpen also
 * flattens a JSON object string into prefixed attributes, and registerFirstLaunchIfNeeded uses a
 * preference key so that it writes its event only once.
 */
package fi.selbenix.maggio.library.event

import android.content.SharedPreferences

import androidx.core.content.edit

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

fun onArticleShared(
    sharingService: String,
    article: NewsArticleFeedArticle?
) {
    val event =
        Event.create(SHARE_SHEET_SHARE_ARTICLE_EVENT)
            .withAttribute(ATTRIBUTE_SHARING_SERVICE, sharingService)
    // With a null article the event is still written, just without article parameters.
    article?.let { LibraryAnalytics.write(libraryEventWithArticleParameters(event, it)) }
        ?: LibraryAnalytics.write(event)
}

fun onDidNavigateToAppTab(tabIdentifier: String) {
    val event = Event.create(DID_NAVIGATE_TO_APP_TAB)
        .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
    LibraryAnalytics.write(event)
}

fun onLinkClickedFromArticle(
    url: String,
    publisherId: String,
    articleId: String?
) {
    val event = Event.create(ARTICLE_EXTERNAL_LINK_OPENED)
        .withAttribute("URL", url)
    // articleId may be null; it is passed unchanged to the overload that takes a publisher id.
    LibraryAnalytics.write(
        libraryEventWithArticleParameters(
            event,
            publisherId,
            articleId
        )
    )
}

fun onSectionFrontOpen(
    gesture: Gesture,
    tabIdentifier: String,
    sectionName: String,
    analyticsData: String?,
) {
    // This is a var because each withAttribute result inside the loop is assigned back.
    var event = Event.create("Section front: open")
        .withAttribute(ATTRIBUTE_GESTURE, gesture.value)
        .withAttribute(ATTRIBUTE_TAB_IDENTIFIER, tabIdentifier)
        .withAttribute(ATTRIBUTE_SECTION, sectionName)

    if (analyticsData != null) {
        // analyticsData must be a JSON object; Jackson's readValue throws on other input, and the
        // exception leaves this function before anything is written.
        val table: HashMap<*, *>? = ObjectMapper().readValue(analyticsData, HashMap::class.java)

        if (table != null) {
            for ((key, value) in table) {
                if (key is String) {
                    // For example, {"id":5,"kind":"news"} adds "section.analytics_data.id" = 5 and
                    // "section.analytics_data.kind" = "news".
                    event = event.withAttribute("section.analytics_data.$key", value)
                }
            }
        }
    }

    LibraryAnalytics.write(event)
}

fun onSettingsExternalLinkTapped(url: String) {
    val event = Event.create(SETTINGS_EXTERNAL_LINK_TAPPED_EVENT)
        .withAttribute("URL", url)
    LibraryAnalytics.write(event)
}

// Logs the first launch event only once; a preference flag remembers that it was sent.
fun registerFirstLaunchIfNeeded(sharedPreferences: SharedPreferences) {
    // Only the presence of the key is checked, so any stored value, even false, suppresses the
    // event.
    if (!sharedPreferences.contains("First launch")) {
        LibraryAnalytics.write(Event.create("First launch"))
        // The event is written before the flag is saved, and androidx edit applies asynchronously
        // by default.
        sharedPreferences.edit {
            putBoolean("First launch", true)
        }
    }
}

fun onShareSheetOpen(article: NewsArticleFeedArticle) {
    val event = Event.create(SHARE_SHEET_OPEN_EVENT)
    LibraryAnalytics.write(libraryEventWithArticleParameters(event, article))
}

/**
 * These strings are the event names and attribute keys as the loggers receive them, so changing
 * one renames that data downstream.
 */
private const val ARTICLE_EXTERNAL_LINK_OPENED = "Article: external link opened"

private const val SHARE_SHEET_OPEN_EVENT = "Share sheet: open"
private const val SHARE_SHEET_SHARE_ARTICLE_EVENT = "Share sheet: share article"

private const val ATTRIBUTE_SHARING_SERVICE = "SharingService"

private const val ATTRIBUTE_GESTURE = "Gesture"
private const val ATTRIBUTE_TAB_IDENTIFIER = "TabIdentifier"
private const val ATTRIBUTE_SECTION = "Section"

private const val DID_NAVIGATE_TO_APP_TAB = "Did navigate to app tab"

private const val SETTINGS_EXTERNAL_LINK_TAPPED_EVENT = "Settings: external link tapped"
