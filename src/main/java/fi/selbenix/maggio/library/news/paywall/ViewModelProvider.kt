/*
 * Turns the access state that the paywall reports for an article into a ViewModel for the article
 * screen. viewModel asks the NewsPaywall for the article's access state asynchronously. It maps
 * each emitted state through viewModelFromAccessState, which picks a display state and the HTML
 * files to show. Whether an overlay can be used is decided by asking the asset-pack provider if
 * the paywall overlay file exists. Without a paywall, every article gets state NONE with zero free
 * stories.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessSource
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single

/**
 * Converts a NewsArticle into a better representation that contains information about what the view should show.
 */
internal class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider,
    private val localeContext: LocaleContext,
) {
    /**
     * Every branch passes the same remaining free-article count. The meter strip text is null
     * whenever the meter config hides the strip, but the get-access text is still set in the
     * branches that show meter texts.
     */
    private fun viewModelFromAccessState(accessState: NewsArticleAccessState, paywall: NewsPaywall): ViewModel {
        // The paywall's own text wins, and the localized button title is used only when that text
        // is null.
        val getAccessText = paywall.getAccessText ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)
        val meterConfig = paywall.meter.meterConfig
        val hideMeter = meterConfig.hideMeterStrip
        val remainingFreeStories = paywall.getNumberOfRemainingFreeArticles()
        return when (accessState) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                ViewModel(
                    ViewModel.State.METER_OVERLAY,
                    if (hideMeter) null else paywall.getRemainingFreeArticlesStateText(),
                    getAccessText,
                    AssetPackHtmlFile.MeteredArticleOverlay,
                    freeStoriesLeft = remainingFreeStories)
            }
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull,
            -> {
                // A full meter with showFullPaywallWhenAllArticlesUsed set goes straight to the
                // full paywall screen with no meter texts. MeteredPaywallNeedsEntitlements always
                // takes the else branch, whatever that flag is.
                if (meterConfig.showFullPaywallWhenAllArticlesUsed && accessState is NewsArticleAccessState.MeteredPaywallFull) {
                    ViewModel(
                        ViewModel.State.PAYWALL,
                        paywallFile = AssetPackHtmlFile.PaywallScreen,
                        freeStoriesLeft = remainingFreeStories)
                } else {
                    // If the provider returns null for the overlay file, the state falls back to
                    // the full PAYWALL instead of an overlay that cannot be shown.
                    val state =
                        if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) != null) {
                            ViewModel.State.PAYWALL_OVERLAY
                        } else {
                            ViewModel.State.PAYWALL
                        }
                    // Here meterOverlayFile is the paywall screen. paywallFile is filled only in
                    // the PAYWALL fallback, so the overlay state points to the screen only through
                    // meterOverlayFile and paywallOverlayFile.
                    ViewModel(
                        state,
                        if (hideMeter) null else paywall.getRemainingFreeArticlesStateText(),
                        getAccessText,
                        meterOverlayFile = AssetPackHtmlFile.PaywallScreen,
                        paywallFile = if (state == ViewModel.State.PAYWALL) AssetPackHtmlFile.PaywallScreen else null,
                        paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                        freeStoriesLeft = remainingFreeStories)
                }
            }
            is NewsArticleAccessState.HasAccess -> {
                // Access through everything, through entitlements or through free content shows
                // nothing. Any other source keeps a meter strip with the remaining-count and
                // get-access texts.
                when (accessState.source) {
                    is NewsArticleAccessSource.AccessToEverything,
                    is NewsArticleAccessSource.Entitlements,
                    is NewsArticleAccessSource.Free,
                    -> ViewModel(ViewModel.State.NONE, freeStoriesLeft = remainingFreeStories)
                    else -> ViewModel(
                        ViewModel.State.METER_STRIP,
                        if (hideMeter) null else paywall.getRemainingFreeArticlesStateText(),
                        getAccessText,
                        freeStoriesLeft = remainingFreeStories)
                }
            }
            is NewsArticleAccessState.Unknown -> {
                ViewModel(ViewModel.State.NONE, freeStoriesLeft = remainingFreeStories)
            }
            is NewsArticleAccessState.NoAccess -> {
                // Unlike the metered case, a missing overlay file leads to NONE, not to the full
                // paywall. paywallOverlayFile is set either way, so callers should go by state.
                val state = if (paywallHtmlProvider.file(AssetPackHtmlFile.PaywallOverlay) == null) ViewModel.State.NONE else ViewModel.State.PAYWALL_OVERLAY
                ViewModel(
                    state,
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = remainingFreeStories)
            }
            is NewsArticleAccessState.NeedsPremiumAccess -> {
                ViewModel(
                    ViewModel.State.PAYWALL,
                    paywallFile = AssetPackHtmlFile.PaywallScreen,
                    freeStoriesLeft = remainingFreeStories)
            }
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> {
                ViewModel(
                    ViewModel.State.PAYWALL_OVERLAY,
                    paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay,
                    freeStoriesLeft = remainingFreeStories)
            }
        }
    }

    fun viewModel(article: NewsArticle): Single<ViewModel> {
        // With no paywall configured, this returns a ready Single at once, and no access check
        // runs.
        val paywall = paywall ?: return Single.just(ViewModel(ViewModel.State.NONE, freeStoriesLeft = 0))
        // The non-null local paywall is passed into the mapping, so the lambda does not read the
        // nullable property again.
        return paywall.accessStateForArticle(article).map { viewModelFromAccessState(it, paywall) }
    }
}
