/*
 * Wraps a sign-in check that runs again on every isSignedIn call.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.login.LoginStateProvider

data class UserIsSignedInProvider(private val call: () -> Boolean) {
    companion object {
        fun make(provider: LoginStateProvider?): UserIsSignedInProvider {
            // A null provider yields a check that always reports signed out.
            return UserIsSignedInProvider { provider?.isUserLoggedIn ?: false }
        }
    }

    fun isSignedIn(): Boolean = call()
}
