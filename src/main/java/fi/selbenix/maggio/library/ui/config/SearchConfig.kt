/*
 * Groups the search asset, a base URL template and a colour group.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class SearchConfig(
    val asset: String,
    val searchBaseUrlTemplate: String,
    val searchColorGroup: ColorGroup,
)
