/*
 * Data holder carrying one ColorGroup, the active spread tint color.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

public data class ReaderColorConfiguration(
    val activeSpreadTintColor: ColorGroup,
)
