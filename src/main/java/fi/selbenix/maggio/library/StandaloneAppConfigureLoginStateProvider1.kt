/*
 * Keeps the analytics signed-in flag in step with login state: logging in or a change of
 * entitlements sets it to true, and logging out sets it to false.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider

public final class `StandaloneApp$configureLoginStateProvider$1` : LoginStateProvider.Listener {
    public override fun onUserLoggedInStatusChanged(
        status: LoginStateProvider.LoginState
    ) {
        when (status) {
            LoginStateProvider.LoginState.LOGGED_IN,
            LoginStateProvider.LoginState.ENTITLEMENTS_CHANGED -> LibraryAnalytics.setSignedIn(true)
            LoginStateProvider.LoginState.LOGGED_OUT -> LibraryAnalytics.setSignedIn(false)
        }
    }
}
