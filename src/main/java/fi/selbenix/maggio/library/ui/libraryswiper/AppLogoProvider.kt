/*
 * Loads logo drawables from the statically provided asset pack when constructed; each one is null
 * when no pack is available.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.ui.config.TopBarConfig

class AppLogoProvider(config: TopBarConfig? = null) {
    private val assetPack: AssetPack? = Provider.static.assetPackProvider.assetPack

    val appLogoDrawable = assetPack?.getDrawable("AppLogo-48h.png")
    /**
     * Falls back to the standard logo when the tab bar image lookup returns null.
     */
    val appLogoDrawableForMenuTabNavigator = assetPack?.getDrawable("TabBarAppLogo.png") ?: appLogoDrawable
    val appLogoDrawableForTopBarWithButtons = config?.let {
        assetPack?.getDrawable(config.logoAsset)
    }
}
