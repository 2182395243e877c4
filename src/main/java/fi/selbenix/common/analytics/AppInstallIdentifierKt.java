package fi.selbenix.common.analytics;

public final class AppInstallIdentifierKt {
    /**
     * Preference key for the installation ID.
     */
    private static final String PREF_KEY_APP_INSTALL_ID = "app_install_id";
}
