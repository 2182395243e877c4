/*
 * Builds and sends analytics events for opening, closing and viewing photos in an article
 * slideshow. Each public handler only picks a fixed event title and hands off to sendGalleryEvent.
 * That function creates the event, adds navigation source and gesture, copies every article
 * attribute, adds the photo's attributes through addPhotoAttributes, and writes the result with
 * LibraryAnalytics. Each withAttribute call returns an event that is reassigned, so the order of
 * the calls is the order in which attributes are added.
 */
package fi.selbenix.maggio.library.news.photogallery

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

private fun addPhotoAttributes(event: Event, photo: NewsPhoto): Event {
    var event = event
    event = event.withAttribute("photo.remote_url", photo.url)
        .withAttribute("photo.caption", photo.caption)
        .withAttribute("photo.local_name", photo.localName)
        .withAttribute("photo.publisher_remote_url", photo.publisherUrl)
        .withAttribute(
            "photo.required_by_html",
            if (photo.requiredByHtml) "1" else "0"
        )
    val analyticsDataJson = photo.analyticsData
    if (analyticsDataJson != null) {
        // The photo's analytics JSON is parsed into a map, and each string key becomes its own
        // attribute with a prefix. For example, {"slot":3} adds "photo.analytics_data.slot" with
        // the value 3. If the result is not a map, the safe cast yields null and nothing is added.
        val data = ObjectMapper().readValue(analyticsDataJson, HashMap::class.java) as? HashMap<*, *>
        data?.entries?.forEach { (key, value) ->
            if (key is String) {
                event = event.withAttribute("photo.analytics_data.$key", value)
            }
        }
    }
    return event
}

fun onGalleryClose(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto
) {
    sendGalleryEvent(
        "Article: Close slideshow", navigationSource, gesture, articleAttributes, photo
    )
}

fun onGalleryOpen(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto
) {
    sendGalleryEvent(
        "Article: Open slideshow", navigationSource, gesture, articleAttributes, photo
    )
}

fun onGalleryPhotoView(
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    photo: NewsPhoto
) {
    sendGalleryEvent(
        "Article: Slide view",
        navigationSource,
        gesture,
        articleAttributes,
        photo
    )
}

private fun sendGalleryEvent(
    title: String,
    navigationSource: String,
    gesture: String,
    articleAttributes: Map<String, Any?>,
    currentPhoto: NewsPhoto
) {
    var event = Event.create(title)
        .withAttribute(
            "NavigationSource",
            navigationSource
        )
        .withAttribute(
            "Gesture", gesture
        )
    for ((key, value) in articleAttributes) {
        event = event.withAttribute(key, value)
    }
    event = addPhotoAttributes(event, currentPhoto)
    LibraryAnalytics.write(event)
}
