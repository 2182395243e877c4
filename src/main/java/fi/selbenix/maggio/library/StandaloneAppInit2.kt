package fi.selbenix.maggio.library

import fi.selbenix.common.rx.valueOrThrow

internal class `StandaloneApp$init$2`(
    private val `this$0`: StandaloneApp,
    private val `$asyncProvider`: AsyncProvider
) : suspend () -> Unit {
    override suspend fun invoke() {
        this.`this$0`.firebaseTokenUpdateListener.ensureFirebaseId().valueOrThrow();
        val userToken: String = this.`this$0`.getUserToken();
        // Analytics get the user token only after the launch entitlements refresh has finished.
        this.`this$0`.waitForAppLaunchEntitlementsRefresh.valueOrThrow();
        this.`this$0`.setUserTokenInAnalytics(this.`$asyncProvider`.appDebugInfoProvider, userToken);
    }
}
