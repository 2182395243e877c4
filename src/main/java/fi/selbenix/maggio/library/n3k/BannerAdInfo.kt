/*
 * Wraps a NewsBannerAd in a value holder with data-class equality.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.banner.NewsBannerAd

data class BannerAdInfo(
  val bannerAd: NewsBannerAd,
)
