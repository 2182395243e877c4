package fi.selbenix.common.analytics;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public interface LibraryEventLogger {

    /**
     * Called when the application is created.
     *
     * @param app Application context.
     */
    void onCreate(Context app);
    /**
     * Start a session.
     */
    void startSession();
    /**
     * Properly end a session.
     */
    void endSession();
    /**
     * Properly resume a session.
     */
    void resumeSession();
    /**
     * Call when the user signs in or out.
     *
     * @param isSignedIn true if the user is signed in.
     */
    void setSignedIn(boolean isSignedIn);
    /**
     * You can use this method to add application-wide attributes to events.
     *
     * @param globalAttributes List of attributes to add for all events.
     */
    void setGlobalAttributes(JSONObject globalAttributes);
    /**
     * Adds external attributes to events.
     *
     * @param components Attributes to add, by key.
     */
    void addExternalAttributes(Map<String, Object> components);
    void removeExternalAttribute(String key);
    /**
     * Handle an event.
     *
     * @param event Event object to be handled.
     */
    void onEvent(Event event);
}
