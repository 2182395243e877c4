/*
 * Static hooks that report settings-page user actions: each method writes one event with a fixed
 * name to the shared LibraryAnalytics instance. Callers invoke the matching method when the action
 * happens, and no state is kept between calls.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

public final class SettingsPageAnalyticsHelper {
    public static final void onUserOpenedSettings() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: open"));
    }

    public static final void onPrivacyPolicyConsentButtonTapped() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: privacy policy consent button tapped"));
    }

    public static final void onUserTouchedLoginButton() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: login"));
    }

    public static final void onUserTouchedLogoutButton() {
        LibraryAnalytics.INSTANCE.write(Event.Companion.create("Settings: logout"));
    }
}
