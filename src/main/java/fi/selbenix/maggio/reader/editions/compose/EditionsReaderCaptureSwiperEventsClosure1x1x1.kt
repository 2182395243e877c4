/*
 * Collects each page position emitted by the swiper flow. For each one it reports the navigation
 * as an analytics event, saves the reading progress for the edition and then hides the soft
 * keyboard. The shared pages state turns a position into both a page index and a content index.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.platform.SoftwareKeyboardController
import fi.selbenix.maggio.reader.editions.LegacyEdition
import fi.selbenix.maggio.reader.editions.ReadingProgressStore
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderOrientation
import java.util.UUID
import kotlinx.coroutines.flow.FlowCollector

internal class EditionsReaderCaptureSwiperEventsClosure1x1x1(
    private val state: EditionsReaderPagesSate,
    private val onEvent: (EditionsReaderEvent) -> Unit,
    private val orientation: EditionsReaderOrientation,
    private val keyboardController: SoftwareKeyboardController?,
    private val progressStore: ReadingProgressStore,
    private val edition: LegacyEdition
) : FlowCollector<Position> {
    override suspend fun emit(value: Position) {
        val index = state.indexForPosition(value)
        val contentIndex = state.contentIndexForPosition(value)
        onEvent(EditionsReaderEvent.DidNavigateToPage(index, contentIndex, state.latestGesture, orientation))
        // A null content index stores no progress, but the event above is still sent with the
        // null.
        if (contentIndex != null) {
            // UUID.fromString throws IllegalArgumentException when the edition id is not in UUID
            // form, so the keyboard is then left showing.
            progressStore.storeCurrentIndex(UUID.fromString(edition.id), contentIndex)
        }
        keyboardController?.hide()
    }
}
