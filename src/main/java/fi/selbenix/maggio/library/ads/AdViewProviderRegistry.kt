/*
 * Keeps ad providers by id in registration order and creates ad views by delegating to the
 * provider with the requested id. Consent strings and the current Context are pushed to every
 * registered provider.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener

class AdViewProviderRegistry : PrivacyPolicyConsentListener {
    private val registeredAdProviders = LinkedHashMap<String, AdViewProvider>()
    private var context: Context? = null

    /**
     * Returns null when no provider is registered under this id.
     */
    fun createAdView(adProvider: String, adData: String, width: Int, height: Int): AdViewContainer? =
        registeredAdProviders[adProvider]?.createAdView(adData, width, height)

    override fun onPrivacyPolicyChanged(iabString: String?, usString: String?, acceptedKeys: List<String>) {
        registeredAdProviders.values.forEach {
            it.iabConsentString = iabString
            it.usPrivacyConsentString = usString
        }
    }

    fun registerAdProvider(id: String, provider: AdViewProvider) {
        // The first provider registered under an id is kept, and later ones are only logged.
        if (registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: $id")
            return
        }
        registeredAdProviders[id] = provider
    }

    fun updateContext(currentContext: Context, context: Context?) {
        // A null context clears the stored one only when the caller's currentContext is the stored
        // context, so a stale context going away does not wipe a newer one. A non-null context
        // always replaces the stored one and is copied to every provider.
        if ((currentContext != this.context) && (context == null)) {
            return
        }
        this.context = context
        for (p in registeredAdProviders.values) {
            p.context = this.context
        }
    }
}
