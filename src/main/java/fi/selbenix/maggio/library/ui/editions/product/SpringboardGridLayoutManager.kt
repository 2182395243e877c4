package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.content.res.Configuration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.R

/**
 * Grid of the springboard: the number of columns that the springboard configuration gives for the
 * screen (compact or large, portrait or landscape), otherwise as many as fit as in an editions grid.
 */
internal class SpringboardGridLayoutManager(
    context: Context,
    private val springboardConfig: SpringboardConfig,
) : EditionsGridLayoutManager(context) {

    override fun columnCount(availableWidth: Int): Int {
        val resources = context.resources
        val isCompact = resources.getBoolean(R.bool.m_use_compact_tab_navigator)
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val configuredColumns = when {
            isCompact && !isLandscape -> springboardConfig.columnsCompactPortrait
            !isCompact && isLandscape -> springboardConfig.columnsLargeLandscape
            !isCompact -> springboardConfig.columnsLargePortrait
            else -> null
        }
        return configuredColumns?.takeIf { it > 0 } ?: super.columnCount(availableWidth)
    }
}
