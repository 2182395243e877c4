/*
 * Holds the outcome of choosing an item layout: a found layout, no match, or a signal to skip.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ItemLayout

sealed class SelectedLayout {
    data class Layout(val itemLayout: ItemLayout) : SelectedLayout()
    object NotFound : SelectedLayout()
    object Ignore : SelectedLayout()
}
