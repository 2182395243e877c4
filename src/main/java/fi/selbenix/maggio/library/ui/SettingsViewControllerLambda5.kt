package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.view.MultiToggle

/**
 * A "selection listener" for a [MultiToggle] used in the settings items.
 *
 * Delegates the selection changed event over to [SettingsViewController] for handling.
 *
 * @constructor
 * @param controller instance to call to for handling selection changed events
 * @param item [SettingsViewModelItem] items on which the [MultiToggle]
 *  selection change applies.
 */
internal class SettingsViewControllerLambda5(
    private val controller: SettingsViewController,
    private val item: SettingsViewModelItem,
) : MultiToggle.SelectionListener {

    override fun onSelectionChanged(
        selectedIndex: Int,
    ) {
        when ((item as SettingsViewModelItem.Toggle).toggleType) {
            ToggleType.STORAGE_SELECTION -> controller.onStorageSelection(selectedIndex)
        }
    }
}
