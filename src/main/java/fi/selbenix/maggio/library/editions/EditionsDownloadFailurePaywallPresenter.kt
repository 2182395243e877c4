package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.EditionsErrorAssetMapping
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.ui.NavigationCoordinator

class EditionsDownloadFailurePaywallPresenter(
    private val editionsErrorAssetMapping: EditionsErrorAssetMapping?,
) {

    private fun getNavigationCoordinator(): NavigationCoordinator? {
        return Provider.navigationCoordinator.value
    }

    /**
     * Uses the `EditionsErrorAssetMapping` error mapping to find an asset for the error and
     * shows the paywall with that asset.
     * Otherwise shows the paywall for entitlement errors or the sign-in view when there is no token.
     * Returns true when the error has been handled and no error message needs to be shown.
     */
    fun handleEditionDidFailLoading(edition: Edition, error: DownloadInfoException): Boolean {
        val errorId = EditionsErrorAssetMapping.ErrorId.fromException(error)
        var showingErrorMessage = editionsErrorAssetMapping?.let { mapping ->
            mapping.mapping[errorId]?.let { htmlFile ->
                getNavigationCoordinator()?.showPaywallWithInitialAsset(edition, htmlFile)
            }
        } ?: false
        showingErrorMessage = showingErrorMessage || when (error) {
            DownloadInfoException.NoEntitlements,
            DownloadInfoException.EntitlementsExpired,
            DownloadInfoException.InvalidEntitlements -> {
                getNavigationCoordinator()?.let { navigationCoordinator ->
                    if (navigationCoordinator.canDisplayPaywall) {
                        getNavigationCoordinator()?.showPaywallViewIfNeeded(edition)
                        true
                    } else false
                } ?: false
            }
            DownloadInfoException.NoToken -> {
                getNavigationCoordinator()?.let { navigationCoordinator ->
                    if (navigationCoordinator.canDisplaySignIn) {
                        getNavigationCoordinator()?.showModalSignInView(edition, emptyMap(), null)
                        true
                    } else false
                } ?: false
            }
            DownloadInfoException.Network,
            DownloadInfoException.Unknown -> false
        }
        if (showingErrorMessage) return true
        return false
    }
}
