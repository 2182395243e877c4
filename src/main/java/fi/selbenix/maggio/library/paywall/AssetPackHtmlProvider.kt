/*
 * Resolves HTML pages inside the current asset pack and puts a copy of mraid.js into the pack's
 * assets directory. Each lookup reads the pack again from the source, so results follow pack
 * changes and are null while no pack is present. The mraid copy is tried at construction and again
 * on each asset pack emission, and that subscription is never disposed.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackSource

import java.io.File

class AssetPackHtmlProvider(
    private val assetPackSource: AssetPackSource,
    private val mraidFileProvider: () -> File?
) {
    init {
        ensureMraidExists()

        assetPackSource.assetPackObservable.subscribeBy(onNext = {
            ensureMraidExists()
        }).ignoreDisposable()
    }

    // Access

    private val assetPack: AssetPack? get() = assetPackSource.assetPack

    val hasAssetPack: Boolean get() = assetPack != null

    // HTML

    private val meteredArticleOverlayFile: File? get() = assetPack?.getFile("paymeter-overlay.html")

    private val paywallOverlayFile: File? get() = assetPack?.getFile("paywall-overlay.html")

    private val paywallScreenFile: File? get() = assetPack?.getFile("paywall.html")

    private val registerFile: File? get() = assetPack?.getFile("register.html")

    private val signInScreenFile: File? get() = assetPack?.getFile("sign-in.html")

    private fun htmlFile(file: String): File? = assetPack?.getFile(file)

    /**
     * Maps each fixed variant to its filename (for example MeteredArticleOverlay to
     * paymeter-overlay.html), and File to the name it carries.
     */
    fun file(assetPackHtmlFile: AssetPackHtmlFile): File? = when (assetPackHtmlFile) {
        is AssetPackHtmlFile.File -> htmlFile(assetPackHtmlFile.filename)
        is AssetPackHtmlFile.MeteredArticleOverlay -> meteredArticleOverlayFile
        is AssetPackHtmlFile.PaywallOverlay -> paywallOverlayFile
        is AssetPackHtmlFile.PaywallScreen -> paywallScreenFile
        is AssetPackHtmlFile.Register -> registerFile
        is AssetPackHtmlFile.SignInScreen -> signInScreenFile
    }

    // MRAID

    private fun ensureMraidExists() {
        // Nothing is copied when the provider returns no source file, and an existing mraid.js is
        // never overwritten.
        val mraidFile = mraidFileProvider() ?: return
        val assetPack = assetPack
        val targetFile = File(assetPack?.assetsDir, "mraid.js")
        if (!targetFile.exists()) {
            Helpers.copyFile(mraidFile, targetFile)
        }
    }

    // Utilities

    fun relativeAssetParent(assetPackHtmlFile: AssetPackHtmlFile): String? {
        // Null when there is no pack, no resolved page, or the page has no parent directory.
        val assetsDir = assetPack?.assetsDir ?: return null
        val assetsFile = File(assetsDir)
        val assetFile = file(assetPackHtmlFile) ?: return null
        val assetFileParent = assetFile.parent ?: return null
        // Example: with assets dir /a and page /a/web/paywall.html, the parent /a/web relativizes
        // to web/ (toURI adds the slash when the directory exists). A parent outside /a comes back
        // as its full URI.
        val relativePath = assetsFile.toURI().relativize(File(assetFileParent).toURI()).toString()
        return relativePath
    }
}
