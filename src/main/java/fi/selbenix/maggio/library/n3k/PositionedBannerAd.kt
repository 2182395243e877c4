/*
 * Pairs a banner ad item with the positioned layout item it occupies.
 */
package fi.selbenix.maggio.library.n3k

data class PositionedBannerAd(
    val bannerAdItem: BannerAdItem,
    val positionedItem: PositionedItem
)
