/*
 * Keeps a single process-wide Editions instance that create builds from the given app id, token
 * provider, listener, context, ad manager and configuration. Code outside the module can read the
 * instance but cannot set it. Only the first create call takes effect.
 */
package fi.selbenix.editions

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Log
import fi.selbenix.common.shared.TokenProvider

public object EditionsHolder {
    public var instance: Editions? = null
        internal set

    public fun create(appId: String, tokenProvider: TokenProvider, analyticsListener: AnalyticsListener?, context: Context, adManager: AdManager?, configuration: EditionsConfiguration = EditionsConfiguration()) {
        // A second create call, even with a different appId or configuration, only logs a warning
        // and keeps the first instance.
        if (instance != null) {
            Log.warn { "Editions has already been initialized." }
            return
        }

        instance = Editions(
            appId = appId,
            tokenProvider = tokenProvider,
            analyticsListener = analyticsListener,
            context = context,
            manager = adManager,
            configuration = configuration
        )
    }
}
