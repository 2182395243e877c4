/*
 * Hands out a BannerAdView for each news banner ad, creates it through adViewProvider on the first
 * request and caches it by banner id in the shared storage. Switching adsAreVisible on loads every
 * cached banner that has a parent. Switching it off disposes all cached banners and starts
 * preloading them again.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import kotlin.properties.Delegates

class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val adViewProvider: (String, String) -> AdViewContainer?,
    val bannerAdViews: FrontSectionBannerAdStorage,
) {
    /**
     * The callback runs only on real changes, so setting the same value again does nothing.
     */
    var adsAreVisible by Delegates.observable(false) { _, previousValue, newValue ->
        if (newValue != previousValue) {
            if (newValue) {
                loadAdsIntoVisibleBanners()
            } else {
                // Disposing first reports the height 0 for every banner, then each container
                // preloads again for the next time ads are shown.
                invalidate()
                preloadCurrentBanners()
            }
        }
    }

    private fun loadAdsIntoVisibleBanners() {
        bannerAdViews.values
            .filter { it.isInAVisiblePosition() }
            .forEach { it.load() }
    }

    private fun preloadCurrentBanners() {
        bannerAdViews.values.forEach { it.preload() }
    }

    fun bannerViewForBanner(bannerAd: NewsBannerAd): BannerAdView? {
        val adView = bannerAdViews[bannerAd.id] ?: run {
            // When the provider returns null, nothing is cached and null is returned, so a later
            // call tries to create it again.
            val adViewContainer = adViewProvider(bannerAd.adProvider, bannerAd.adData.orEmpty()) ?: return null
            BannerAdView(context, adViewContainer).also {
                bannerAdViews[bannerAd.id] = it
            }
        }
        // load runs on every request while ads are visible, including for cached banners.
        if (adsAreVisible) {
            adView.load()
        }
        return adView
    }

    fun invalidate() {
        bannerAdViews.values.forEach { it.dispose() }
    }

    /**
     * Like invalidate, but heightChangeListener is not called with 0.
     */
    fun invalidateWithoutResizeCallbacks() {
        bannerAdViews.values.forEach { it.invalidateBanner() }
    }

    fun preloadAds(bannerAds: List<NewsBannerAd>) {
        bannerAds.forEach { newsBannerAd ->
            bannerAdViews[newsBannerAd.id]?.preload() ?: run {
                adViewProvider(newsBannerAd.adProvider, newsBannerAd.adData.orEmpty())?.let {
                    val adView = BannerAdView(context, it)
                    bannerAdViews[newsBannerAd.id] = adView
                    adView.preload()
                }
            }
        }
    }
}
