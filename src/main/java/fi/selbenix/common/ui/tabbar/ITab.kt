/*
 * Describes a tab: an id, the fragment it shows, and its title and icon as resource ids or as
 * loaded values.
 */
package fi.selbenix.common.ui.tabbar

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

interface ITab {
    val id: Int
    fun fragment(): Fragment

    /**
     * Both info properties are nullable, so callers must handle either one being absent.
     */
    val identifierInfo: IdentifierInfo?
    val localInfo: LocalInfo?

    data class IdentifierInfo(
        @StringRes val titleId: Int,
        @DrawableRes val iconId: Int,
    )

    data class LocalInfo(val title: String, val icon: Drawable)
}
