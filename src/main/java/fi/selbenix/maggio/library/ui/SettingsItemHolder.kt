/*
 * Three RecyclerView view holder types, each wrapping a generated view binding whose root becomes
 * the item view. Because the class is sealed, a `when` over a holder can cover Toggle, ButtonGroup
 * and AppVersion exhaustively.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding

sealed class SettingsItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    class Toggle(val binding: SettingsItemToggleBinding) : SettingsItemHolder(binding.root)
    /**
     * Keeps the card binding plus a separate binding for each button in it, so button views are
     * reached directly rather than looked up inside the card.
     */
    class ButtonGroup(
        val binding: MViewExtraSettingsCardBinding,
        val items: List<SettingsItemButtonBinding>
    ) : SettingsItemHolder(binding.root)

    class AppVersion(val binding: SettingsItemAppVersionBinding) : SettingsItemHolder(binding.root)
}
