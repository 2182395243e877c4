/*
 * Forwards each emitted integer from the swiper flow to the dynamic ads updater, and does nothing
 * when no updater is given.
 */
package fi.selbenix.maggio.reader.editions.compose

import fi.selbenix.maggio.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import kotlinx.coroutines.flow.FlowCollector

internal class EditionsReaderCaptureSwiperEventsClosure2x1x1(
    private val dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        dynamicAdsViewModelUpdater?.handleNavigation(value)
    }
}
