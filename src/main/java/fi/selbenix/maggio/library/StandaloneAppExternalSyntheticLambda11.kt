/*
 * Stateless function that casts its argument to AssetPack and returns the result of
 * StandaloneApp's demo asset pack translations handler.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.assetpacks.AssetPack

public final class `StandaloneApp$$ExternalSyntheticLambda11` : Function1<Any?, Any?> {
    public final override fun invoke(p0: Any?): Any? {
        return StandaloneApp.`configureDemoAssetPacksTranslations$lambda$26`(p0 as AssetPack);
    }
}
