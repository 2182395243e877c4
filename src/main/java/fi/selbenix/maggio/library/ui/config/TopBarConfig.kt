/*
 * Holds settings for a top bar: colors, a logo asset, optional sizes, button alignment, and an
 * optional config for search, title and each button.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Only titleConfig has a default, so callers must pass every other property, even when passing
 * null.
 */
data class TopBarConfig(
    val backButtonColor: ColorGroup,
    val backgroundColor: ColorGroup,
    val logoAsset: String,
    val logoWidth: Int?,
    val logoBarHeight: Int?,
    val logoBarButtonAlignment: TopBarButtonAlignment,
    val buttonWidth: Int?,
    val buttonSpacing: Int?,
    val searchConfig: SearchConfig?,
    val settingsConfig: ButtonConfig?,
    val notificationsConfig: ButtonConfig?,
    val shareArticleConfig: ButtonConfig?,
    val bookmarkConfig: ToggleButtonConfig?,
    val downloadsConfig: ButtonConfig?,
    val audioPlayerConfig: ButtonConfig?,
    val titleConfig: TitleConfig? = null,
)
