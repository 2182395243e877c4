/*
 * Hands each reader model emitted by the collected flow to the shared pages state's updateModel,
 * one at a time.
 */
package fi.selbenix.maggio.reader.editions.compose

import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import kotlinx.coroutines.flow.FlowCollector

internal class EditionsReaderListenToDynamicAdsUpdatesClosure1x1x1x1(
    private val pagesState: EditionsReaderPagesSate
) : FlowCollector<EditionsReaderModel> {
    override suspend fun emit(value: EditionsReaderModel) {
        pagesState.updateModel(value)
    }
}
