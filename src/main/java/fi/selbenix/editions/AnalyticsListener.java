package fi.selbenix.editions;

public interface AnalyticsListener {
    /**
     * Called when there's new [AnalyticsEvent] to log.
     *
     * @param event The event to log.
     */
    void onAnalyticsEvent(final AnalyticsEvent event);
}
