package fi.selbenix.maggio.library.paywall

/**
 * Closed set of reasons an article may be readable, each a data-free singleton.
 */
sealed class NewsArticleAccessSource {
    object AccessToEverything : NewsArticleAccessSource()

    object Entitlements : NewsArticleAccessSource()

    object Free : NewsArticleAccessSource()

    object Meter : NewsArticleAccessSource()
}
