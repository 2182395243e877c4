/*
 * Reports a settings view-model outcome: Updated also lists the changed item indexes, while New
 * carries only the view model.
 */
package fi.selbenix.maggio.library.ui

sealed interface SettingsViewModelResult {
    val viewModel: SettingsViewModel

    class Updated(
        override val viewModel: SettingsViewModel,
        val updatedIndexes: List<Int>,
    ) : SettingsViewModelResult

    class New(
        override val viewModel: SettingsViewModel,
    ) : SettingsViewModelResult
}
