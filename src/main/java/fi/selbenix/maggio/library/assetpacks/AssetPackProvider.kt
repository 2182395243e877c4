/*
 * Exposes an AssetPackSource's pack stream, with the current pack and caching asset access read
 * from the source on each access.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import io.reactivex.Observable

class AssetPackProvider internal constructor(private val assetPackSource: AssetPackSource) {

  val assetPackObservable: Observable<AssetPack> = assetPackSource.assetPackObservable

  val assetPack: AssetPack?
    get() = assetPackSource.assetPack

  val cachingAssetAccess: AssetAccess?
    get() = assetPackSource.cachingAssetAccess
}
