/*
 * Collects ten public string keys in a class with no methods. As compile-time constant Strings,
 * their values are copied into each Java class that reads them, so a changed value reaches those
 * callers only after they are recompiled.
 */
package fi.selbenix.maggio.library.notifications;

import org.jetbrains.annotations.NotNull;

public final class NotificationRequestHandlerKt {

    @NotNull
    public static final String APP_ID_KEY = "app_id";

    @NotNull
    public static final String APP_INSTALL_ID_KEY = "app_install_id";

    @NotNull
    public static final String EXTERNAL_USER_ID_KEY = "external_user_id";

    /**
     * The constant's name and its value differ, so search by the value when matching sent or
     * stored data.
     */
    @NotNull
    public static final String IDENTIFIER_KEY = "task_id";

    @NotNull
    public static final String NOTIFICATIONS_ENABLED_KEY = "notifications_enabled";

    @NotNull
    public static final String REGISTRATION_ID_KEY = "firebase_registration_id";

    @NotNull
    public static final String SENDER_ID_KEY = "firebase_sender_id";

    @NotNull
    public static final String TOPICS_KEY = "topics";

    @NotNull
    public static final String USER_AGENT_KEY = "user_agent";

    @NotNull
    public static final String VERSION_KEY = "version";
}
