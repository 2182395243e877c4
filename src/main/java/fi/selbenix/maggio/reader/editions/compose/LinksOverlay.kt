/*
 * Draws a full-size box that records its measured size into the LinksOverlayState. When showLinks
 * is true, it paints each of the page's links as a translucent red rectangle, scaled from page
 * coordinates to that size. rememberLinksOverlayState creates the state once for its place in the
 * composition.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned

import fi.selbenix.maggio.reader.editions.EditionsLink
import fi.selbenix.maggio.reader.editions.Page

@Composable
internal fun LinksOverlay(state: LinksOverlayState, showLinks: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                state.size = coordinates.size
            },
        contentAlignment = Alignment.TopStart,
    ) {
        if (showLinks) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawLinks(state = state)
            }
        }
    }
}

private fun DrawScope.drawLinks(state: LinksOverlayState) {
    // Maps page units to pixels per axis; e.g. a 1000-wide page in a 500 px box gives scaleX 0.5,
    // so a link at left 200 is drawn at x 100.
    val scaleX = state.size.width.toFloat() / state.page.size.width
    val scaleY = state.size.height.toFloat() / state.page.size.height
    // A null links list draws nothing.
    state.page.links?.forEach { link ->
        drawRect(
            color = Color(color = 0x88ff0000),
            topLeft = Offset(link.rect.left * scaleX, link.rect.top * scaleY),
            size = Size(link.rect.width() * scaleX, link.rect.height() * scaleY),
        )
    }
}

@Composable
internal fun rememberLinksOverlayState(
    page: Page,
    onLinkClicked: (link: EditionsLink) -> Unit,
): LinksOverlayState {
    // remember has no keys, so the state keeps the first page and onLinkClicked even when later
    // recompositions pass different ones.
    return remember {
        LinksOverlayState(
            page = page,
            onLinkClicked = onLinkClicked,
        )
    }
}
