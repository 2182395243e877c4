package fi.selbenix.maggio.library.news

/**
 * Grants metered access to an article when the reader asks for it in the paywall meter overlay.
 */
interface PaywallInfoProvider {
    fun requestMeteredAccessToArticle(article: NewsArticle)
}
