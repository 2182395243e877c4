/*
 * Holds four private string constants: two prefixes, a preferences name and a key. Private access
 * keeps all four inside this class.
 */
package fi.selbenix.maggio.library.paywall;

import org.jetbrains.annotations.NotNull;

public final class WelcomeViewPresenterKt {

    @NotNull
    private static final String KEY_IDENTIFIER_PREFIX = "view_identifier_";

    @NotNull
    private static final String TRIGGER_STATE_IDENTIFIER_PREFIX = "trigger_state_identifier_";

    @NotNull
    private static final String WELCOME_VIEW_PREFS_NAME = "welcome_view_prefs";

    @NotNull
    private static final String WELCOME_VIEW_SHOWN_ONCE_KEY = "welcome_view_shown_once_key";
}
