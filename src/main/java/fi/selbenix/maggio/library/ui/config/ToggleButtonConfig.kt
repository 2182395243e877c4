/*
 * Pairs separate ButtonConfig styles for the selected and unselected states.
 */
package fi.selbenix.maggio.library.ui.config

data class ToggleButtonConfig(
    val selected: ButtonConfig,
    val unselected: ButtonConfig,
)
