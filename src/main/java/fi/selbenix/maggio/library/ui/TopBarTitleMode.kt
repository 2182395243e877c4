/*
 * Lists the mutually exclusive choices for a top bar's title area; only Title and Logo carry data.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

sealed class TopBarTitleMode {
    object Hidden : TopBarTitleMode()
    object Back : TopBarTitleMode()
    data class Title(val title: String) : TopBarTitleMode()
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()
}
