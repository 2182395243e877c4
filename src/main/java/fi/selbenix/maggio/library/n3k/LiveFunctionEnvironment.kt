/*
 * Answers environment queries live on each call: sign-in state from the wrapped provider, and
 * locale from the shared static locale context.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.Provider
import java.util.Locale

data class LiveFunctionEnvironment(
    val userIsSignedInProvider: UserIsSignedInProvider
) : FunctionEnvironment {
    override fun isSignedIn(): Boolean {
        return userIsSignedInProvider.isSignedIn()
    }

    override fun getLocale(): Locale {
        return Provider.static.localeContext.getLocale()
    }
}
