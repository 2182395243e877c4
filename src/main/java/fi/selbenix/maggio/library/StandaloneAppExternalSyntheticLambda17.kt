/*
 * Zero-argument function with two captures whose types depend on classId. For id 0, an AppConfig
 * and the StandaloneApp go to the refresh-entitlements handler. Otherwise, a WelcomeViewPresenter
 * and a PaywallIapContext go to LibraryActivity.welcomeViewCallback.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.ui.LibraryActivity

public final class `StandaloneApp$$ExternalSyntheticLambda17`(
    @JvmField public val firstCapture: Any?,
    @JvmField public val classId: Int,
    @JvmField public val secondCapture: Any?
) : Function0<Any?> {
    // Dispatches to the lambda body selected by classId.
    public final override fun invoke(): Any? {
        // The constructor takes the id between the two captures, so callers must pass the first
        // capture, then the id, then the second capture.
        return when (classId) {
            0 -> StandaloneApp.`configureRefreshEntitlements$lambda$2`(
                this.firstCapture as AppConfig,
                this.secondCapture as StandaloneApp)
            else -> LibraryActivity.welcomeViewCallback(
                this.firstCapture as WelcomeViewPresenter,
                this.secondCapture as PaywallIapContext)
        };
    }
}
