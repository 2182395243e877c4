package fi.selbenix.maggio.library.paywall

sealed class NewsArticleAccessState {
    // Articles
    data class HasAccess(val source: NewsArticleAccessSource): NewsArticleAccessState()

    object NoAccess: NewsArticleAccessState()

    object Unknown: NewsArticleAccessState()

    // Paywalls
    /**
     * Needs premium access to view the article.
     */
    object NeedsPremiumAccess: NewsArticleAccessState()

    /**
     * Needs premium access; a separate paywall overlay will be shown to the user.
     */
    object NeedsPremiumAccessWithPaywallOverlay: NewsArticleAccessState()

    object MeteredPaywallFull: NewsArticleAccessState()

    object MeteredPaywallNeedsEntitlements: NewsArticleAccessState()

    object CanBeAccessedViaMeteredPaywall: NewsArticleAccessState()
}
