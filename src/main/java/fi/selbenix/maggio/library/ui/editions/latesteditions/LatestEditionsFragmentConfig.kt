/*
 * Carries required main products, optional secondary products and an optional publish-date
 * timezone as a Parcelable value.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
public data class LatestEditionsFragmentConfig(
    val mainProducts: List<String>,
    val secondaryProducts: List<String>?,
    val publishDateAdditionalSecondaryProducts: List<String>?,
    val publishDateTimezone: String?,
) : Parcelable
