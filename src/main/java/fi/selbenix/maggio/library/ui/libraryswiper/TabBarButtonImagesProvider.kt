/*
 * Resolves the Drawable for a top-bar button id from the optional TopBarConfig and the current
 * asset pack. For the five known button ids, the matching config section names the asset to load.
 * If that gives nothing, or for any other id, an asset named after the id itself is tried. The
 * toggle variant does the same for "Bookmark": it picks the selected or unselected asset and falls
 * back to bundled drawables.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.TopBarConfig

class TabBarButtonImagesProvider(private val topBarConfig: TopBarConfig?) {
    /**
     * Fetched from Provider.static on every call rather than cached, so each lookup uses whichever
     * asset pack the provider holds at that moment.
     */
    private fun getAssetPack(): AssetPack? {
        return Provider.static.assetPackProvider.assetPack
    }

    fun drawableForButtonId(id: String): Drawable? {
        // Null here when the id is not one of the five, when topBarConfig or its section is null,
        // when no asset pack is present, or when the named asset is missing.
        var drawable: Drawable? = when (id) {
            "Search" -> {
                topBarConfig?.searchConfig?.let { config ->
                    getAssetPack()?.getDrawable(config.asset)
                }
            }

            "Downloads" -> {
                topBarConfig?.downloadsConfig?.let { config ->
                    getAssetPack()?.getDrawable(config.asset)
                }
            }

            "Share" -> {
                topBarConfig?.shareArticleConfig?.let { config ->
                    getAssetPack()?.getDrawable(config.asset)
                }
            }

            "Settings" -> {
                topBarConfig?.settingsConfig?.let { config ->
                    getAssetPack()?.getDrawable(config.asset)
                }
            }

            "Notifications" -> {
                topBarConfig?.notificationsConfig?.let { config ->
                    getAssetPack()?.getDrawable(config.asset)
                }
            }

            else -> {
                null
            }
        }
        // A hit from the config is returned as is; otherwise the id doubles as an asset name, e.g.
        // "Search" with no searchConfig loads the asset "Search".
        if (drawable != null) {
            return drawable
        }
        drawable = getAssetPack()?.getDrawable(id)
        return drawable
    }

    /**
     * @param id It is linked to a TopBarConfiguration since it's technically a button, but sometimes it is
     * toggled as obviously indicated by the name.
     */
    fun drawableForToggleButtonId(id: String, isToggledOn: Boolean, resources: Resources): Drawable? {
        // Only "Bookmark" has selected/unselected assets; every other id goes straight to the
        // plain id lookup below.
        if (id == "Bookmark") {
            topBarConfig?.bookmarkConfig?.let {
                // Each state falls back to its bundled resource when the pack lacks the asset, so
                // this is null only if ResourcesCompat also yields null.
                val drawable: Drawable? = if (isToggledOn) {
                    getAssetPack()?.getDrawable(it.selected.asset)
                        ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark_filled, null)
                } else {
                    getAssetPack()?.getDrawable(it.unselected.asset)
                        ?: ResourcesCompat.getDrawable(resources, R.drawable.fallback_top_bar_icon_bookmark, null)
                }
                if (drawable != null) {
                    return drawable
                }
            }
        }
        // Reached for non-bookmark ids or a null bookmarkConfig; isToggledOn is not used here, so
        // both states get the same drawable.
        return getAssetPack()?.getDrawable(id)
    }

}
