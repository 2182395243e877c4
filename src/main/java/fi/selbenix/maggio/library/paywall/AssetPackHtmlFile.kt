/*
 * Names the HTML pages an asset pack can supply: five fixed screens and overlays, plus File for
 * any other page by filename.
 */
package fi.selbenix.maggio.library.paywall

sealed class AssetPackHtmlFile {
    data object PaywallScreen: AssetPackHtmlFile()

    data object SignInScreen: AssetPackHtmlFile()

    data object Register: AssetPackHtmlFile()

    data object PaywallOverlay: AssetPackHtmlFile()

    data object MeteredArticleOverlay: AssetPackHtmlFile()

    data class File(val filename: String): AssetPackHtmlFile()
}
