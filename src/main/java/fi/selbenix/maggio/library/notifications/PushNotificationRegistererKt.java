/*
 * Holds two private string keys, which private access confines to this class.
 */
package fi.selbenix.maggio.library.notifications;

import org.jetbrains.annotations.NotNull;

public final class PushNotificationRegistererKt {

    @NotNull
    private static final String APP_VERSION_KEY = "app_version";

    @NotNull
    private static final String OS_VERSION_KEY = "os_version";
}
