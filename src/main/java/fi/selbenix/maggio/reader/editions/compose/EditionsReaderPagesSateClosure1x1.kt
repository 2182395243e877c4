/*
 * Acts as a flow collector that maps each Position to a spread index and re-emits it on the sate's
 * current-spread flow.
 */
package fi.selbenix.maggio.reader.editions.compose

import kotlinx.coroutines.flow.FlowCollector

internal class EditionsReaderPagesSateClosure1x1(
    private val sate: EditionsReaderPagesSate,
) : FlowCollector<Position> {

    override suspend fun emit(value: Position) {
        val current = sate.spreadIndexForPosition(value)
        // Positions that map to -1 are skipped, so the shared flow never receives -1.
        if (current != -1) {
            sate.currentSpreadIndexMutableSharedFlow.emit(sate.spreadIndexForPosition(value))
        }
    }
}
