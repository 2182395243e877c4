/*
 * Supplies the lazy layout with one composable per spread. The item list, each item's zoom and the
 * swiper size all come from one shared state object. The composable is chosen by the spread's
 * subtype. Keys are spread ids and content types are the spread's runtime class, so key and index
 * lookups both go through state.spreads.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect

import fi.selbenix.maggio.reader.editions.EditionsLink
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.analytics.AnalyticsCollector

@OptIn(ExperimentalFoundationApi::class)
internal class EditionsReaderPagesItemProvider(
    private val state: EditionsReaderPagesSate,
    private val analyticsCollector: AnalyticsCollector,
    private val onLinkClicked: (EditionsLink) -> Unit,
    private val touchConnection: TouchConnection
) : LazyLayoutItemProvider
{
    // Read once when the provider is built, so a later change to state.numItems is not seen by
    // this instance.
    override val itemCount: Int = state.numItems

    @Composable
    override fun Item(index: Int, key: Any) {
        // Zoom is taken from attributes at the same index as the spread, so attributes and spreads
        // must stay index-aligned.
        val zoom = state.layoutInfo.value.attributes[index].zoom
        val swiperSize = state.layoutInfo.value.swiperSize
        val spreadModel = state.spreads[index]
        when (spreadModel) {
            is EditionsSpreadModel.Ad -> {
                // Ad spreads get only the measurement size and the touch connection: no zoom,
                // image provider, crossword flag or link callback.
                AdSpread(spreadModel, measurementSize = swiperSize, touchConnection = touchConnection)
            }

            is EditionsSpreadModel.Back -> {
                BackSpread(
                    back = spreadModel,
                    imageProvider = state.imageProvider,
                    scale = zoom,
                    size = swiperSize,
                    didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                    onLinkClicked = onLinkClicked
                )
            }

            is EditionsSpreadModel.Cover -> {
                CoverSpread(
                    cover = spreadModel,
                    imageProvider = state.imageProvider,
                    scale = zoom,
                    size = swiperSize,
                    didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                    onLinkClicked = onLinkClicked
                )
            }

            is EditionsSpreadModel.Spread -> {
                SpreadItem(
                    spread = spreadModel,
                    imageProvider = state.imageProvider,
                    scale = zoom,
                    size = swiperSize,
                    didStartFillingCrossword = analyticsCollector.didStartFillingCrossword,
                    onLinkClicked = onLinkClicked
                )
            }
        }
    }

    // Ids act as lazy-layout keys, so they must be unique across spreads.
    override fun getKey(index: Int) = state.spreads[index].id

    @ExperimentalFoundationApi
    override fun getContentType(index: Int) = state.spreads[index]::class.java

    // Returns the first matching index, or -1 when no spread has this key.
    override fun getIndex(key: Any) = state.spreads.indexOfFirst { it.id == key }

    // Walks the attributes in order, so the indexes come out ascending. Rectangles that only touch
    // edges do not count as overlapping. With no overlap the list is empty.
    fun getItemsIndexesInRange(rect: Rect): List<Int> = buildList {
        state.layoutInfo.value.attributes.forEachIndexed { index, attrs ->
            if (attrs.rect.overlaps(rect)) {
                add(index)
            }
        }
    }
}
