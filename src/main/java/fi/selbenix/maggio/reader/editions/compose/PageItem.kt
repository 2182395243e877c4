/*
 * Renders one edition page in Compose and paints its bitmap onto a canvas, cropped to the part
 * that lies inside the viewport. PageItem keeps a PageItemImageState holding the bitmap, paint,
 * root position and draw size. Layout callbacks write the position and size into that state and
 * bump a counter, and the Canvas lambda then calls drawPage with the state. drawPage maps the
 * visible rectangle from local pixels to bitmap pixels, for either a single image or a grid of
 * tiles, and paints a gray block when no bitmap is ready. Crossword and link overlays sit above
 * the canvas and share one tap detector.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.editions.EditionsLink
import fi.selbenix.maggio.reader.editions.Page
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider
import fi.selbenix.maggio.reader.editions.rendering.PageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import android.graphics.Rect as AndroidRect

/**
 * Stacks the page canvas, an optional crossword overlay, the links overlay and a tap detector in
 * one full-size Box. scale is passed to the state only when the canvas size changes.
 */
@Suppress("LongParameterList")
@Composable
public fun PageItem(
    modifier: Modifier = Modifier,
    imageProvider: EditionsReaderImageProvider,
    page: Page,
    scale: Float,
    viewSize: IntSize,
    didStartFillingCrossword: () -> Unit,
    onLinkClicked: (link: EditionsLink) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The raw dpi value, not a density factor, is what the image state receives.
    val displayMetrics = context.resources.displayMetrics.densityDpi
    // Created once per composition position. See rememberPageItemImageState for why later
    // parameter changes are not picked up.
    val state by rememberPageItemImageState(
        page = page,
        imageProvider = imageProvider,
        densityDpi = displayMetrics,
        scope = coroutineScope,
    )

    // The draw lambda reads this counter, so each increment from onGloballyPositioned makes the
    // canvas redraw. drawPage itself ignores the value.
    var drawTriggerCount by remember { mutableIntStateOf(0) }

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The safe-content insets are converted to pixels here and are used only by the debug outline
    // in drawPage.
    val insets = WindowInsets.safeContent
    val insetsSize = Rect(
        left = insets.getLeft(density, layoutDirection).toFloat(),
        top = insets.getTop(density).toFloat(),
        right = insets.getRight(density, layoutDirection).toFloat(),
        bottom = insets.getBottom(density).toFloat(),
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .onGloballyPositioned {
                // drawPage treats the root position as the offset from the viewport's top-left. A
                // negative x means the page is scrolled partly off the left edge.
                state.position = it.positionInRoot()
                state.drawSize = it.size
                drawTriggerCount += 1
            },
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .onSizeChanged {
                    // Hands the new size and the current scale to the state. The state decides
                    // what to do with them, which is presumably where any bitmap reload starts.
                    state.setNewSize(it, scale)
                },
        ) {
            drawPage(state, drawTriggerCount, viewSize, insetsSize)
        }

        // A null puzzle manager means the page has no crossword, so no crossword overlay is
        // composed.
        val crosswordsState = rememberPuzzleManager(page, didStartFillingCrossword)
        crosswordsState?.let {
            CrosswordsOverlay(viewSize, it)
        }

        val linksState = rememberLinksOverlayState(page, onLinkClicked)
        LinksOverlay(linksState)

        // Every tap goes to both handlers, crosswords first. Neither handler stops the other from
        // seeing the tap.
        TapDetection {
            crosswordsState?.handleTap(it)
            linksState.handleTap(it)
        }
    }
}

/**
 * Draws only the part of the page that intersects the viewport, in the page's local coordinates.
 * It reads state.position and state.drawSize, so those must be set by layout before the first
 * useful draw. When they are zero, outRect is empty and nothing is drawn except the placeholder.
 */
@Suppress(
    "DestructuringDeclarationWithTooManyEntries",
    "MagicNumber",
    "MaxLineLength",
    "NestedBlockDepth",
    "CyclomaticComplexMethod",
    "LongMethod",
    "ReplacePrintlnWithLogging",
)
public fun DrawScope.drawPage(
    state: PageItemImageState,
    @Suppress("UnusedParameter") drawTriggerCount: Int,
    viewSize: IntSize,
    safeContentInsets: Rect,
    showDebug: Boolean = false,
) {
    // The paint comes from the state and is shared across draws. Color and style set on it here
    // stay set afterwards.
    val canvas = drawContext.canvas.nativeCanvas
    val paint = state.paintContext.paint

    // These are the page edges in root coordinates. They are clipped to 0..viewSize, which assumes
    // the viewport starts at the root origin.
    val left = state.position.x
    val top = state.position.y
    val right = state.position.x + state.drawSize.width
    val bottom = state.position.y + state.drawSize.height

    val clippedLeft = max(left, 0F)
    val clippedTop = max(top, 0F)
    val clippedRight = min(right, viewSize.width.toFloat())
    val clippedBottom = min(bottom, viewSize.height.toFloat())

    // Subtracting the position turns the clipped root rect back into local coordinates. For
    // example, with x=-300, width 1000 and view width 800, the root span is -300..700, it clips to
    // 0..700, and the local span becomes 300..1000.
    val offsetAdjustedLeft = -state.position.x
    val offsetAdjustedTop = -state.position.y
    val outRect = Rect(
        clippedLeft + offsetAdjustedLeft,
        clippedTop + offsetAdjustedTop,
        clippedRight + offsetAdjustedLeft,
        clippedBottom + offsetAdjustedTop,
    )

    val pageBitmap = state.bitmap
    if (pageBitmap != null) {
        // Nothing visible to draw when the clipped rect is empty
        if (!(outRect.left >= outRect.right || outRect.top >= outRect.bottom)) {
            val drawRectF = RectF(outRect.left, outRect.top, outRect.right, outRect.bottom)
            when (pageBitmap) {
                is PageBitmap.Image -> {
                    // Scales local pixels proportionally to bitmap pixels. For example, with a
                    // bitmap width of 2000 and a draw width of 1000, local 300..1000 becomes
                    // source 600..2000.
                    val src = AndroidRect(
                        (outRect.left * pageBitmap.bitmap.width / state.drawSize.width).roundToInt(),
                        (outRect.top * pageBitmap.bitmap.height / state.drawSize.height).roundToInt(),
                        (outRect.right * pageBitmap.bitmap.width / state.drawSize.width).roundToInt(),
                        (outRect.bottom * pageBitmap.bitmap.height / state.drawSize.height).roundToInt(),
                    )
                    canvas.drawBitmap(pageBitmap.bitmap, src, drawRectF, paint)
                    if (showDebug) {
                        paint.textSize = 40F
                        canvas.drawText(
                            "$src - ${src.width()}x${src.height()}",
                            outRect.left + 20F,
                            outRect.top + 20F + 40F,
                            paint,
                        )
                        canvas.drawText(
                            "$drawRectF - ${drawRectF.width()}x${drawRectF.height()}",
                            outRect.left + 20F,
                            outRect.top + 20F + 10 + 40F * 2,
                            paint,
                        )
                    }
                }
                is PageBitmap.TiledImage -> {
                    // The full image is width by height pixels, split into divider rows and
                    // divider columns, with tiles stored row by row.
                    val bitmaps = pageBitmap.tiledBitmap.bitmaps
                    val width = pageBitmap.tiledBitmap.width
                    val height = pageBitmap.tiledBitmap.height
                    val divider = pageBitmap.tiledBitmap.divider
                    // Integer division gives the tile size. For example, 2000 / 2 = 1000 and 3000
                    // / 2 = 1500.
                    val dw = width / divider
                    val dh = height / divider
                    // The visible region is expressed in full-image pixels so it can be compared
                    // with each tile's rectangle.
                    val pageSrc = AndroidRect(
                        (outRect.left * width / state.drawSize.width).roundToInt(),
                        (outRect.top * height / state.drawSize.height).roundToInt(),
                        (outRect.right * width / state.drawSize.width).roundToInt(),
                        (outRect.bottom * height / state.drawSize.height).roundToInt(),
                    )
                    var dx: Int
                    var dy: Int
                    var pieceDstLocal: AndroidRect
                    var actualIntersection: AndroidRect
                    var scaledActualIntersectionF: RectF
                    var drawBitmapsCount = 0
                    // Index i maps to column i % divider and row i / divider. With divider 2, i=3
                    // is column 1, row 1, which is the tile at (1000,1500)-(2000,3000).
                    for (i in bitmaps.indices) {
                        dx = i % divider
                        dy = i / divider
                        pieceDstLocal = AndroidRect(dx * dw, dy * dh, dx * dw + dw, dy * dh + dh)
                        val bitmap = bitmaps[i]

                        // The overlap of the tile with the visible region. For example, pageSrc
                        // (600,0,2000,1800) overlaps tile 3 in (1000,1500,2000,1800).
                        actualIntersection = AndroidRect(
                            max(pieceDstLocal.left, pageSrc.left),
                            max(pieceDstLocal.top, pageSrc.top),
                            min(pieceDstLocal.right, pageSrc.right),
                            min(pieceDstLocal.bottom, pageSrc.bottom),
                        )
                        // Rect.isEmpty is true when left >= right or top >= bottom. This skips
                        // tiles that are fully off-screen or only touch the region's edge.
                        if (actualIntersection.isEmpty()) continue
                        drawBitmapsCount += 1

                        // Maps the overlap back to local draw pixels. The multiply and divide are
                        // integer operations, so each edge is truncated to a whole pixel before
                        // the conversion to float.
                        scaledActualIntersectionF = RectF(
                            (actualIntersection.left * state.drawSize.width / width).toFloat(),
                            (actualIntersection.top * state.drawSize.height / height).toFloat(),
                            (actualIntersection.right * state.drawSize.width / width).toFloat(),
                            (actualIntersection.bottom * state.drawSize.height / height).toFloat(),
                        )
                        // The source rect is shifted to the tile's own origin. In the tile 3
                        // example, the overlap becomes (0,0,1000,300) inside that bitmap.
                        canvas.drawBitmap(
                            bitmap,
                            AndroidRect(
                                actualIntersection.left - pieceDstLocal.left,
                                actualIntersection.top - pieceDstLocal.top,
                                actualIntersection.right - pieceDstLocal.left,
                                actualIntersection.bottom - pieceDstLocal.top,
                            ),
                            scaledActualIntersectionF,
                            paint,
                        )

                        if (showDebug) {
                            paint.color = Color.RED
                            paint.strokeWidth = 2F
                            paint.style = Paint.Style.STROKE
                            canvas.drawRect(scaledActualIntersectionF, paint)
                        }
                    }
                    if (showDebug) {
                        paint.textSize = 40F
                        paint.style = Paint.Style.FILL
                        canvas.drawText(
                            "Tiles: $drawBitmapsCount of ${bitmaps.size}",
                            outRect.left + 20F,
                            outRect.top + 20F + 40F,
                            paint,
                        )
                        Log.debug("Drawing tiles: $drawBitmapsCount of ${bitmaps.size}")
                    }
                }
            }
        }
    } else {
        // Placeholder shown until the state has a bitmap. It covers the same clipped local
        // rectangle the bitmap would fill.
        paint.color = Color.DKGRAY
        canvas.drawRect(outRect.left, outRect.top, outRect.right, outRect.bottom, paint)
    }

    // The debug outline is inset 20 pixels plus the safe-content insets from each side of the
    // visible rectangle.
    if (showDebug) {
        paint.strokeWidth = 4F
        paint.style = Paint.Style.STROKE
        paint.color = Color.CYAN
        val debugLeft = safeContentInsets.left + (outRect.left + 20F)
        val debugRight = outRect.right - 20F - safeContentInsets.right
        val debugTop = safeContentInsets.top + (outRect.top + 20F)
        val debugBottom = outRect.bottom - 20F - safeContentInsets.bottom
        canvas.drawRect(debugLeft, debugTop, debugRight, debugBottom, paint)
    }
}

/**
 * remember has no keys, so the state built on the first composition is kept. Later values of page,
 * imageProvider, densityDpi or scope do not replace it.
 */
@Composable
public fun rememberPageItemImageState(
    page: Page,
    imageProvider: EditionsReaderImageProvider,
    densityDpi: Int,
    scope: CoroutineScope,
): MutableState<PageItemImageState> = remember { mutableStateOf(PageItemImageState(page, imageProvider, densityDpi, scope)) }
