/*
 * Records article page views for analytics on a background executor. Each navigation first flushes
 * the previous page's held "page view" event, stamped with how long that page was shown, and then
 * starts the next page. Its "page view started" event is written at once, while its "page view"
 * event is held in pendingPageViewEvent until the next navigation or onClose. pendingPageViewEvent
 * and pendingPageViewEventStartTime act as one piece of state that is set and cleared together. An
 * overlay navigation flushes the held event without starting a new one.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.ui.NavigationSource
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * A page view event listener that writes Analytics events for page views.
 */
class PageViewAnalyticsEventWriter : PageViewEventListener {
    private val backgroundExecutor: Executor = ExecutorPool.cpuExecutor

    /**
     * Held until it is flushed, and at most one is held at a time; a second arrival is dropped
     * with an error log.
     */
    private var pendingPageViewEvent: Event? = null
    /**
     * System.nanoTime() stamp of when the current page started; 0 means no page is being timed.
     */
    private var pendingPageViewEventStartTime: Long = 0

    private fun addEvent(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        sectionTitle: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        // The stamp is taken before the events are built, so the duration counts from the
        // navigation itself.
        pendingPageViewEventStartTime = System.nanoTime()

        libraryEventWithArticleParameters(
            sourceEvent =
                Event.create("Article: page view started")
                    .withAttribute("Gesture", gesture.value)
                    .withAttribute(
                        "NavigationSource",
                        navigationSource.stringRepresentation().lowercase(Locale.ROOT),
                    )
                    .withAttribute("Section", sectionTitle)
                    .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                    .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                    .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
                    .withAttribute("PaymeterConsumed", paymeterConsumed)
                    .apply {
                        // Only the start event, which is written at once, carries the push
                        // payload; the held page view event does not.
                        if (navigationSource is NavigationSource.PushNotification) {
                            setAttribute("push_notification", navigationSource.data)
                        }
                    },
            publisherId = article.publisherId,
            contentHash = article.contentHash,
        ).subscribeBy({ Log.warn("Failed to create event for $article: $it") }) { event ->
            LibraryAnalytics.write(event)
        }

        libraryEventWithArticleParameters(
            sourceEvent =
                Event.create("Article: page view")
                    .withAttribute("Gesture", gesture.value)
                    .withAttribute(
                        "NavigationSource",
                        navigationSource.stringRepresentation().lowercase(Locale.ROOT),
                    )
                    .withAttribute("Section", sectionTitle)
                    .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
                    .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
                    .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
                    .withAttribute("PaymeterConsumed", paymeterConsumed),
            publisherId = article.publisherId,
            contentHash = article.contentHash,
        ).subscribeBy({ Log.warn("Failed to create event for $article: $it") }) { event ->
            if (pendingPageViewEvent == null) {
                pendingPageViewEvent = event
            } else {
                // The first held event is kept, so the new page's page view event is discarded
                // here.
                Log.error(
                    "Have an existing pending page view event $pendingPageViewEvent, " +
                        "not storing a new one",
                )
            }
        }
    }

    private fun sendPendingEvent() {
        // Flushing needs both a held event and a non-zero start time; if either is missing there
        // is nothing to flush.
        val pendingPageViewEvent = pendingPageViewEvent ?: return
        if (pendingPageViewEventStartTime == 0L) {
            return
        }

        // toSeconds truncates, so a page shown for 2,900,000,000 ns reports 2, and anything under
        // one second reports 0.
        val durationSeconds =
            TimeUnit.NANOSECONDS.toSeconds(
                System.nanoTime() - pendingPageViewEventStartTime,
            )
        LibraryAnalytics.write(
            pendingPageViewEvent.withAttribute("PageViewDuration", durationSeconds),
        )

        // Clearing both fields turns a repeated flush, such as onClose after a navigation has
        // already flushed, into a no-op.
        this.pendingPageViewEvent = null
        pendingPageViewEventStartTime = 0
    }

    override fun onClose() {
        // This flush runs on the caller's thread, unlike the navigation callbacks, which go
        // through backgroundExecutor.
        sendPendingEvent()
    }

    override fun onNavigatedToPage(
        article: NewsArticle,
        navigationSource: NavigationSource,
        gesture: Gesture,
        section: String,
        paymeterRemainingCount: Int,
        paymeterConsumedCount: Int,
        freeArticlesForPeriod: Int,
        paymeterConsumed: Boolean,
    ) {
        // Flush and add run in one task, so the previous page's duration ends where the new page's
        // timing begins.
        backgroundExecutor.execute {
            sendPendingEvent()

            addEvent(
                article = article,
                navigationSource = navigationSource,
                gesture = gesture,
                sectionTitle = section,
                paymeterRemainingCount = paymeterRemainingCount,
                paymeterConsumedCount = paymeterConsumedCount,
                freeArticlesForPeriod = freeArticlesForPeriod,
                paymeterConsumed = paymeterConsumed,
            )
        }
    }

    override fun onNavigatedToPageWithOverlay(article: NewsArticle) {
        backgroundExecutor.execute {
            // The overlay starts no new held event, so after this nothing is timed until the next
            // onNavigatedToPage.
            sendPendingEvent()

            LibraryAnalytics.write(
                libraryEventWithArticleParameters(
                    sourceEvent =
                        Event.create("Paymeter overlay: Display"),
                    publisherId = article.publisherId,
                    contentHash = article.contentHash,
                ),
            )
        }
    }
}
