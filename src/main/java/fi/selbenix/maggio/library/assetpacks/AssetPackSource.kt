/*
 * Holds the latest injected asset pack and a caching AssetAccess built from it, and publishes each
 * pack through a BehaviorSubject.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.maggio.library.n3k.AssetAccess
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class AssetPackSource {
    var assetPack: AssetPack? = null
        private set
    var cachingAssetAccess: AssetAccess? = null
        private set

    val assetPackObservable: Observable<AssetPack>
        get() = assetPackSubject
    /**
     * Emits nothing until the first injectAssetPack, then replays the latest pack to each new
     * subscriber.
     */
    private val assetPackSubject = BehaviorSubject.create<AssetPack>()

    fun injectAssetPack(assetPack: AssetPack) {
        this.assetPack = assetPack
        cachingAssetAccess = AssetAccess.newCachingWithAssetPack(assetPack)
        assetPackSubject.onNext(assetPack)
    }
}
