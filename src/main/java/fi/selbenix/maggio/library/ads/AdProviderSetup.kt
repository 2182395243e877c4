/*
 * Builds a banner ad provider registry from the app config and privacy consent state. Providers
 * are registered first, then the registry receives the current consent values and, when a consent
 * interface exists, subscribes to later changes.
 */
package fi.selbenix.maggio.library.ads

import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig

fun configureBannerAdProviders(
    config: AppConfig?,
    ppci: PrivacyPolicyConsentInterface?
): AdViewProviderRegistry {
    // A null config leaves this null, and that null is passed to every external provider
    // constructor.
    val adProviderConfig = config?.adProviderConfig
    val registry = AdViewProviderRegistry()
    setupBannerAdProviders(registry, adProviderConfig)

    if (ppci != null) {
        // Current values are pushed before the listener is added, so the registry starts with
        // consent state even if no change event fires.
        registry.onPrivacyPolicyChanged(
            ppci.iabString,
            ppci.usString,
            ppci.acceptedKeys
        )
        ppci.addListener(registry)
    } else {
        // Without a consent interface, the registry gets empty consent values once and no later
        // updates.
        registry.onPrivacyPolicyChanged("", "", emptyList())
    }

    return registry
}

// Each provider class is instantiated through its (String) constructor; failures are logged and skipped.
private fun createAdProviders(classes: Collection<Class<out AdViewProvider>>, config: String?) =
    classes.mapNotNull { providerClass ->
        try {
            // Each provider class must have a public constructor taking one String.
            providerClass.getConstructor(String::class.java).newInstance(config)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

private fun setupBannerAdProviders(registry: AdViewProviderRegistry, config: String?) {
    // The built-in provider is registered only when an ad manager is available.
    Provider.adManager.get()?.let { manager ->
        registry.registerAdProvider("richie", RichieAdViewProvider(manager))
    }

    createAdProviders(Dependencies.INSTANCE.externalAdViewProviders(), config)
        .forEach { registry.registerAdProvider(it.id, it) }
}
