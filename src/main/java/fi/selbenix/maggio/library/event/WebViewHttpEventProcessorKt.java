/*
 * Holds the base name used to trigger analytics events from web view content.
 */
package fi.selbenix.maggio.library.event;

public final class WebViewHttpEventProcessorKt {

    private static final String TRIGGER_ANALYTICS_EVENT_BASE_NAME = "richie.triggerAnalyticsEvent";
}
