/*
 * Pairs banner ad info with a DisplayItem as one data-class value.
 */
package fi.selbenix.maggio.library.n3k

data class BannerAdItem(
  val bannerAdInfo: BannerAdInfo,
  val displayItem: DisplayItem,
)
