/*
 * Loads the layout specification from the configured asset in two steps. init() reads the asset on
 * the file-system coroutine context, then processes it on the CPU context, and only after both
 * steps sets layoutSpec.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig

class LayoutSpecProvider(
    appConfig: AppConfig,
    assetPackProvider: AssetPackProvider
) {

    private val assetName = appConfig.news3000Asset
    /**
     * Falls back to AssetPack.noAssetPack() when the provider has no asset pack.
     */
    private val assetAccess = AssetAccess.newWithAssetPack(
        assetPackProvider.assetPack ?: AssetPack.noAssetPack()
    )

    /**
     * Holds the [LayoutSpecification] after loading it from an asset.
     */
    var layoutSpec: LayoutSpecification? = null
        /**
         * layoutSpec stays null until init() finishes. If loading or processing throws, the
         * exception propagates and layoutSpec remains null.
         */
        private set

    suspend fun init() {
        val configAsset = withOuterScopeContext(CoroutineContexts.fs) {
            LayoutSpecProviderKt.loadConfigAsset(assetName, assetAccess)
        }
        layoutSpec = withOuterScopeContext(CoroutineContexts.cpu) {
            LayoutSpecProviderKt.processAsset(configAsset)
        }
    }
}
