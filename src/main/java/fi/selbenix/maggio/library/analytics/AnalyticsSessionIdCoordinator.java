package fi.selbenix.maggio.library.analytics;

import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.UUID;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * This coordinator writes a new random UUID as the "SessionId" external analytics attribute, so that entries that
 * have occurred during a session can be correlated.
 */
public final class AnalyticsSessionIdCoordinator {

    private final void updateAnalyticsSessionId() {
        String newSessionId = UUID.randomUUID().toString();
        LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair<>("SessionId", newSessionId)));
    }

    /**
     * Creates a new session ID and sets it as an analytics attribute.
     */
    public final void onStartSession() {
        updateAnalyticsSessionId();
    }

    /**
     * Creates a new session ID and sets it as an analytics attribute.
     */
    public final void onResumeSession() {
        updateAnalyticsSessionId();
    }
}
