/*
 * Draws the reader's paged view: a black, full-size box that holds a custom lazy-layout swiper,
 * with a grid button on top in the top-right corner. On each measure pass, the swiper asks the
 * state for the boundaries for the given constraints. It measures only the items the item provider
 * reports inside them, each at the exact size of its layout rectangle, then places them shifted by
 * the state's layout offset. One remembered TouchConnection is shared by the pointer-input block
 * and the item provider. The cover, back and spread composables each wrap PageItem and bind the
 * crossword callback to their own page.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.layout.LazyLayout
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import fi.selbenix.maggio.reader.editions.EditionsLink
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider

@Composable
internal fun EditionsReaderPages(
    state: EditionsReaderPagesSate,
    modifier: Modifier = Modifier,
    gridButtonClicked: () -> Unit,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit
) {
    // Children of a Box stack in call order, so the grid button, emitted after the swiper, is
    // drawn over the pages. Any area the pages leave uncovered shows the black background.
    Box(
        modifier = modifier
            .background(Color.Black)
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Swiper(
            state = state,
            modifier = modifier,
            analyticsCollector = analyticsCollector,
            onLinkClicked = onLinkClicked
        )
        // The button's own modifier sets a fixed 50 by 50 dp size and aligns it to the box's
        // top-end corner.
        GridButton(
            modifier = Modifier
                .size(50.dp, 50.dp)
                .align(Alignment.TopEnd),
            onClick = gridButtonClicked
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun Swiper(
    state: EditionsReaderPagesSate,
    modifier: Modifier = Modifier,
    analyticsCollector: AnalyticsCollector,
    onLinkClicked: (EditionsLink) -> Unit
) {
    // This is remembered so the same TouchConnection survives recomposition, letting the pointer
    // block and the item provider share one instance.
    val touchConnection = remember { TouchConnection() }
    // The item provider is rebuilt on every recomposition. The lambda passed to LazyLayout returns
    // whichever instance is current.
    val itemProvider = EditionsReaderPagesItemProvider(
        state = state,
        analyticsCollector = analyticsCollector,
        onLinkClicked = onLinkClicked,
        touchConnection = touchConnection
    )

    // The pointer block is remembered on touchConnection and state, so a new closure is built only
    // when one of them changes.
    val pointerBlock: suspend PointerInputScope.() -> Unit = remember(touchConnection, state) {
        EditionsReaderPagesSwiperClosure1x1(touchConnection, state)
    }

    LazyLayout(
        itemProvider = { itemProvider },
        modifier = modifier.pointerInput(Unit, pointerBlock)
    ) { constraints ->
        val visiblePages = itemProvider.getItemsIndexesInRange(state.getBoundaries(constraints))
        val placeables = mutableMapOf<Int, List<Placeable>>()

        visiblePages.forEach { index ->
            val pageAttributes = state.layoutInfo.value.attributes[index]
            // Setting min equal to max forces each child to its rectangle's size. toInt truncates,
            // so a width of 412.8 becomes 412.
            val childConstraints = Constraints(
                minWidth = pageAttributes.rect.width.toInt(),
                maxWidth = pageAttributes.rect.width.toInt(),
                minHeight = pageAttributes.rect.height.toInt(),
                maxHeight = pageAttributes.rect.height.toInt()
            )
            // LazyLayout's measure composes the item for this index if needed and returns one
            // placeable per child it emits.
            placeables[index] = measure(index, childConstraints)
        }

        // The layout claims the full maximum constraints, and items are placed in the order of the
        // map's keys.
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEach { (key, measurables) ->
                placeItem(state = state, attributes = state.layoutInfo.value.attributes[key], measurables)
            }
        }
    }
}

// Places the item's placeables at its layout position shifted by the current layout offset.
private fun Placeable.PlacementScope.placeItem(
    state: EditionsReaderPagesSate,
    attributes: ItemLayoutAttributes,
    measurables: List<Placeable>
) {
    // Subtracting the layout offset scrolls the content. For example, an item at left 1080 with
    // offset x 1000 is placed at x 80.
    val x = attributes.rect.left.toInt() - state.layoutOffset.x.toInt()
    val y = attributes.rect.top.toInt() - state.layoutOffset.y.toInt()

    measurables.forEach { measurable ->
        measurable.placeRelative(x, y)
    }
}

@Composable
internal fun CoverSpread(
    cover: EditionsSpreadModel.Cover,
    imageProvider: EditionsReaderImageProvider,
    scale: Float,
    size: IntSize,
    didStartFillingCrossword: (Page) -> Unit,
    onLinkClicked: (EditionsLink) -> Unit
) {
    // The lambda is remembered so its identity stays the same while cover and callback are
    // unchanged. PageItem then gets the same instance across recompositions.
    val onClick = remember(cover, didStartFillingCrossword) { { didStartFillingCrossword(cover.page) } }

    PageItem(
        imageProvider = imageProvider,
        page = cover.page,
        scale = scale,
        viewSize = size,
        didStartFillingCrossword = onClick,
        onLinkClicked = onLinkClicked
    )
}

@Composable
internal fun BackSpread(
    back: EditionsSpreadModel.Back,
    imageProvider: EditionsReaderImageProvider,
    scale: Float,
    size: IntSize,
    didStartFillingCrossword: (Page) -> Unit,
    onLinkClicked: (EditionsLink) -> Unit
) {
    // The click lambda for the back page is remembered on the same terms as the cover's.
    val onClick = remember(back, didStartFillingCrossword) { { didStartFillingCrossword(back.page) } }
    PageItem(
        imageProvider = imageProvider,
        page = back.page,
        scale = scale,
        viewSize = size,
        didStartFillingCrossword = onClick,
        onLinkClicked = onLinkClicked
    )
}

@Composable
internal fun SpreadItem(
    spread: EditionsSpreadModel.Spread,
    imageProvider: EditionsReaderImageProvider,
    scale: Float,
    size: IntSize,
    didStartFillingCrossword: (Page) -> Unit,
    onLinkClicked: (EditionsLink) -> Unit
) {
    // Both pages get weight 1, so they split the row's width equally, with the left page first.
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // Each side keeps its own remembered lambda, so a click reports the page that was actually
        // tapped.
        val leftOnClick = remember(
            spread,
            didStartFillingCrossword
        ) {
            {
                didStartFillingCrossword(spread.left)
            }
        }
        PageItem(
            modifier = Modifier.weight(1F),
            imageProvider = imageProvider,
            page = spread.left,
            scale = scale,
            viewSize = size,
            didStartFillingCrossword = leftOnClick,
            onLinkClicked = onLinkClicked
        )
        val rightOnClick = remember(
            spread,
            didStartFillingCrossword
        ) {
            {
                didStartFillingCrossword(spread.right)
            }
        }
        PageItem(
            modifier = Modifier.weight(1F),
            imageProvider = imageProvider,
            page = spread.right,
            scale = scale,
            viewSize = size,
            didStartFillingCrossword = rightOnClick,
            onLinkClicked = onLinkClicked
        )
    }
}

@Composable
internal fun GridButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The background is semi-transparent black, so the pages under the button stay partly visible.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .background(Color(0x66000000))
            .size(50.dp)
    ) {
        // The string is the icon's content description, which is read by accessibility services.
        Icon(Icons.Default.Menu, "Grid Button")
    }
}
