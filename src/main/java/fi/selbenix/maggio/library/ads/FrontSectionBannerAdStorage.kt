/*
 * Synchronized map from banner id to BannerAdView, shared between the banner provider and its
 * callers. Every access locks on the storage instance.
 */
package fi.selbenix.maggio.library.ads

import java.util.UUID

class FrontSectionBannerAdStorage {

    private val bannerAdViews = mutableMapOf<UUID, BannerAdView>()

    fun clear() = synchronized(this) { bannerAdViews.clear() }

    operator fun get(adID: UUID): BannerAdView? {
        synchronized(this) {
            return bannerAdViews[adID]
        }
    }

    val values: Collection<BannerAdView>
        get() {
            synchronized(this) {
                return bannerAdViews.values
            }
        }

    operator fun set(adID: UUID, ad: BannerAdView) = synchronized(this) { bannerAdViews[adID] = ad }
}
