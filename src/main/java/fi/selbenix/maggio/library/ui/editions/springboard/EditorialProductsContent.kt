/*
 * Holds a title, its color group and a list of editions as one immutable value with structural
 * equality.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition

data class EditorialProductsContent(
    val title: String,
    val titleColor: ColorGroup,
    val editions: List<Edition>,
)
