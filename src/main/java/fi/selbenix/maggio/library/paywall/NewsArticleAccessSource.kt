package fi.selbenix.maggio.library.paywall

internal sealed class NewsArticleAccessSource {
    object AccessToEverything : NewsArticleAccessSource()

    object Entitlements : NewsArticleAccessSource()

    object Free : NewsArticleAccessSource()

    object Meter : NewsArticleAccessSource()
}
