/*
 * Edition taps reach listeners as a shared flow of the tapped edition.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import kotlinx.coroutines.flow.SharedFlow

interface EditionTapSource {
    val editionTappedFlow: SharedFlow<Edition>
}
