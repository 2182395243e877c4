/*
 * Parcelable holder pairing an editions reader model with a mutable reader mode that defaults to
 * Page, with parceling generated by @Parcelize.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.os.Parcelable

import fi.selbenix.maggio.reader.editions.EditionsReaderModel

import kotlinx.parcelize.Parcelize

@Parcelize
public data class EditionsReaderViewModel(
    val editionModel: EditionsReaderModel,
    var mode: EditionsReaderMode = EditionsReaderMode.Page,
) : Parcelable
