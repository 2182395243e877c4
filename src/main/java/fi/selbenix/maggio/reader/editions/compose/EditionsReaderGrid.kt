/*
 * Shows an edition as a two-column lazy grid of spread thumbnails inside a table-of-contents
 * drawer, outlining the spread that holds the current reading position and, when a bookmarks
 * gateway is given, overlaying a bookmark toggle on it. EditionsReaderGrid puts a Scaffold inside
 * TableOfContentsDrawer, and GridContent opens the grid at the first ad-free spread that contains
 * the current item. Each cell goes through SpreadGridItem, which picks a layout by spread kind:
 * the cover on the right half, the back page on the left half, or two pages side by side.
 * PageItemGrid shows a dark grey placeholder and starts a thumbnail load on the CPU pool whenever
 * its laid-out size differs from the loaded bitmap. Clicks pass the page id, or the ad id, up to
 * the caller's onClick.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.maggio.R
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel
import fi.selbenix.maggio.reader.editions.LegacyEdition
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderEvent
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Toggles a bookmark for the spread's bookmark page. The local bookmarked flag changes only after
 * the gateway reports success. A failure shows a long toast and leaves the icon as it was.
 */
@Composable
fun BookmarkButton(
    spread: EditionsSpreadModel,
    edition: LegacyEdition,
    bookmarksGateway: BookmarksGateway,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Spreads without a page for bookmarking draw no button at all.
    val pageForBookmark = spread.pageForBookmark ?: return
    // One is added before every gateway call, so a model page number of 4 is looked up and stored
    // as page 5.
    val pageNumber = pageForBookmark.pageNumber + 1
    // Read from the gateway once and remembered without keys, so bookmark changes made elsewhere
    // are not reread while this stays in composition.
    var bookmarked by remember { mutableStateOf(bookmarksGateway.isPageBookmarked(pageNumber, edition.id)) }
    // Width fraction of the band that holds the button. It is half for cover and back, which fill
    // only one half of the cell, and full width for a two-page spread. Ads get zero, although
    // SpreadGridItem never passes an ad here.
    val rowWeight = when (spread) {
        is EditionsSpreadModel.Cover, is EditionsSpreadModel.Back -> 0.5f
        is EditionsSpreadModel.Spread -> 1f
        is EditionsSpreadModel.Ad -> 0f
    }
    // Moves the half-width band to the right for a cover and to the left for a back page, matching
    // the halves where CoverSpreadGrid and BackSpreadGrid draw the page.
    val horizontalAlignmentBias = when (spread) {
        is EditionsSpreadModel.Cover -> 1f
        is EditionsSpreadModel.Back -> -1f
        else -> 0f
    }
    Box(
        contentAlignment = Alignment.TopStart,
        modifier = modifier.fillMaxSize()
    ) {
        // A vertical bias of 0.66 puts the band at (1 + 0.66) / 2, about 83% of the free height,
        // so the button sits low on the page.
        Box(modifier = Modifier
            .fillMaxWidth(rowWeight)
            .align(BiasAlignment(horizontalAlignmentBias, 0.66f))
        ) {
            Box(modifier = Modifier
                .align(BiasAlignment(0f, 0f))
                .wrapContentSize()
            ) {
                IconButton(
                    onClick = {
                        if (bookmarked) {
                            // The flag is cleared only inside the success callback, so a failed
                            // removal keeps the icon tinted.
                            bookmarksGateway.removeBookmark(pageNumber, edition.id) { success ->
                                if (!success) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.ui_error_removing_bookmark),
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    bookmarked = false
                                }
                            }
                        } else {
                            // Adding also passes the edition title, which removal does not need.
                            bookmarksGateway.addBookmark(pageNumber, edition.title, edition.id) { success ->
                                if (!success) {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.ui_error_adding_bookmark),
                                        Toast.LENGTH_LONG
                                    ).show()
                                } else {
                                    bookmarked = true
                                }
                            }
                        }
                    },
                    modifier = Modifier.background(
                        color = Color(0xAA000000),
                        shape = RoundedCornerShape(
                            (if (LocalConfiguration.current.screenWidthDp >= 600) 9.dp else 6.dp)
                        )
                    ).wrapContentSize()) {
                    Icon(
                        painter = painterResource(
                            id = if (LocalConfiguration.current.screenWidthDp >= 600) R.drawable.ic_bookmark_border_white_36dp else R.drawable.ic_bookmark_border_white_24dp
                        ),
                        contentDescription = "Bookmark",
                        tint = if (bookmarked) {
                            Color(0xFF00AAEB)
                        } else Color.White
                    )
                }
            }
        }
    }
}

/**
 * The weighted spacer keeps the right half empty, so the back page is as wide as one page of a
 * full spread.
 */
@Composable
fun BackSpreadGrid(
    back: EditionsSpreadModel.Back,
    onClick: (UUID) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        PageItemGrid(Modifier.weight(0.5f), back.page.id, back.page.paths.thumbnailPath, onClick)
        Spacer(modifier = Modifier.weight(0.5f))
    }
}

/**
 * An empty Surface fills the left half so the cover sits on the right, as a first page would in a
 * printed spread.
 */
@Composable
fun CoverSpreadGrid(
    cover: EditionsSpreadModel.Cover,
    onClick: (UUID) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Surface(modifier = Modifier.weight(0.5f), content = {})
        PageItemGrid(Modifier.weight(0.5f), cover.page.id, cover.page.paths.thumbnailPath, onClick)
    }
}

/**
 * Each half reports its own page id when clicked, so tapping the left or right page opens
 * different pages.
 */
@Composable
fun SpreadItemGrid(spread: EditionsSpreadModel.Spread, onClick: (UUID) -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        PageItemGrid(Modifier.weight(0.5f), spread.left.id, spread.left.paths.thumbnailPath, onClick)
        PageItemGrid(Modifier.weight(0.5f), spread.right.id, spread.right.paths.thumbnailPath, onClick)
    }
}

/**
 * Ads are laid out at the full cell size with no per-page split.
 */
@Composable
@OptIn(ExperimentalComposeUiApi::class)
fun AdItemGrid(ad: EditionsSpreadModel.Ad, onClick: (UUID) -> Unit) {
    // Log an error since this currently doesn't work properly with grid items
    Log.error("Ads in grid view break input interaction, scroll is broken if you start in an ad, if you need to use them here you need to solve this problem")
    // Any touch-down reports the ad id. The filter returns true for every event, so it consumes
    // all touches, including moves and ups.
    Box(
        modifier = Modifier
            .pointerInteropFilter { if (it.action == MotionEvent.ACTION_DOWN) { onClick(ad.id) }; true }
            .fillMaxSize()
        ,
        contentAlignment = Alignment.TopStart
    ) {
        AdSpread(ad, shouldReportVisibility = false, measurementSize = IntSize(0,0))
    }
}

/**
 * Starts with no bitmap, and the placeholder is a 1x1 dark grey bitmap stretched with FillBounds.
 * Once a thumbnail is loaded, ContentScale.Inside keeps its aspect ratio and never scales it up.
 */
@Composable
fun PageItemGrid(modifier: Modifier, id: UUID, thumbnailPath: String, onClick: (UUID) -> Unit) {
    Surface(modifier = modifier.fillMaxSize().clickable { onClick(id) }, content = {
        val bitmap = remember { mutableStateOf<Bitmap?>(null) }
        val coroutineScope = rememberCoroutineScope()
        // A dark grey placeholder is shown until the thumbnail has been loaded
        val imageBitmap: ImageBitmap = bitmap.value?.asImageBitmap() ?: ColorDrawable(android.graphics.Color.DKGRAY).toBitmap(1, 1).asImageBitmap()
        val contentScale = if (bitmap.value != null) ContentScale.Inside else ContentScale.FillBounds

        Image(
            modifier = modifier.fillMaxSize().onSizeChanged { sizeChanged ->
                bitmap.value.let { lastBitmap ->
                    if (lastBitmap == null || lastBitmap.width != sizeChanged.width || lastBitmap.height != sizeChanged.height) {
                        // A load starts whenever no bitmap exists or its pixel size differs from
                        // the new layout size. For example, a cell resized to 300x420 px while a
                        // 150x210 bitmap is shown triggers another load.
                        coroutineScope.launch(
                            CoroutineContexts.cpuPool,
                            block = EditionsReaderGridPageItemGridClosure2x1x1x1(bitmap, thumbnailPath, sizeChanged)
                        )
                    }
                }
            },
            bitmap = imageBitmap,
            contentDescription = "",
            contentScale = contentScale,
        )
    })
}

/**
 * Every cell keeps the model's spread aspect ratio, so cover, back and two-page cells are the same
 * size. Surface stacks its children, so the border and the bookmark button drawn after the page
 * appear on top of it.
 */
@Composable
fun SpreadGridItem(edition: LegacyEdition, spread: EditionsSpreadModel, isSelected: Boolean, spreadAspectRatio: Float, bookmarksGateway: BookmarksGateway?, onClick: (UUID) -> Unit) {
    Surface(modifier = Modifier.aspectRatio(spreadAspectRatio), color = Color.Transparent, content = {
        when (spread) {
            is EditionsSpreadModel.Cover -> CoverSpreadGrid(spread, onClick)
            is EditionsSpreadModel.Back -> BackSpreadGrid(spread, onClick)
            is EditionsSpreadModel.Spread -> SpreadItemGrid(spread, onClick)
            is EditionsSpreadModel.Ad -> AdItemGrid(spread, onClick)
        }

        if (isSelected) {
            // The button appears only when a gateway exists and the spread is not an ad. The
            // border is drawn for any selected spread.
            SelectedBorder(spread)
            bookmarksGateway?.let {
                if (spread !is EditionsSpreadModel.Ad) {
                    BookmarkButton(spread, edition, bookmarksGateway)
                }
            }
        }
    })
}

/**
 * A Stroke is centred on the rectangle's edge, so the rectangle is inset by half the stroke to
 * keep the whole line inside the canvas. For a 400x300 px cover with a 10 px stroke, topLeft is
 * (205, 5) and size is 190x290. The outer edges then fall at x = 200 and x = 400, which is exactly
 * the right half. A back page uses topLeft (5, 5) with the same size and covers 0 to 200.
 */
@Composable
fun SelectedBorder(spread: EditionsSpreadModel) {
    Canvas(modifier = Modifier.fillMaxSize(), onDraw = {
        val width = size.width
        val height = size.height
        val strokeWidth = 5.dp.toPx()

        when (spread) {
            is EditionsSpreadModel.Cover ->
                drawRect(Color(0xFF00AAEB), size = Size(width / 2 - strokeWidth, height - strokeWidth), topLeft = Offset((width + strokeWidth) / 2, strokeWidth / 2), style = Stroke(width = strokeWidth))
            is EditionsSpreadModel.Back ->
                drawRect(Color(0xFF00AAEB), size = Size(width / 2 - strokeWidth, height - strokeWidth), topLeft = Offset(strokeWidth / 2, strokeWidth / 2), style = Stroke(width = strokeWidth))
            else ->
                drawRect(Color(0xFF00AAEB), size = Size(width - strokeWidth, height - strokeWidth), topLeft = Offset(strokeWidth / 2, strokeWidth / 2), style = Stroke(width = strokeWidth))
        }
    })
}

/**
 * The starting scroll index is the first ad-free spread whose content ids contain the current
 * item. rememberLazyGridState uses it only when the state is first created, so later position
 * changes do not scroll the grid.
 */
@Composable
fun GridContent(model: EditionsReaderModel, currentPosition: Position, paddingValues: PaddingValues, spacing: Dp, bookmarksGateway: BookmarksGateway?, onItemClick: (UUID) -> Unit) {
    val index = model.spreadsWithoutAds.indexOfFirst { it.contentIds.contains(currentPosition.modelItemId) }
    val columns = GridCells.Fixed(2)
    val lazyGridState = rememberLazyGridState(index)
    val backgroundModifier = Modifier.background(color = Color(0xFF1E1E1E), shape = RectangleShape)

    LazyVerticalGrid(modifier = backgroundModifier, state = lazyGridState, contentPadding = paddingValues, verticalArrangement = Arrangement.spacedBy(spacing), horizontalArrangement = Arrangement.spacedBy(spacing), columns = columns, content = {
        items(model.numSpreadsWithoutAds) { index ->
            SpreadGridItem(
                model.edition,
                model.spreadsWithoutAds[index],
                model.spreadsWithoutAds[index].contentIds.contains(currentPosition.modelItemId),
                model.spreadAspectRatio,
                bookmarksGateway,
                onItemClick
            )
        }
    })
}

/**
 * A white title on a black bar. The menu button is present only when the drawer asks for it.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ToolBar(model: EditionsReaderModel, showMenuButton: Boolean, onMenuClick: () -> Unit = {}) {
    val tintColor = Color.White
    CenterAlignedTopAppBar(
        title = {
            Text(model.edition.title, color = tintColor) },
        navigationIcon = {
            if (showMenuButton) {
                IconButton(onClick = onMenuClick, content = { EditionsReaderGridToolBarClosure3x1(tintColor)() })
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black)
    )
}

/**
 * The drawer starts closed and decides whether the menu button is shown. The drawer state and
 * coroutine scope are passed into the top bar content. Article clicks from the drawer and page
 * clicks from the grid both go to the same onClick.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun EditionsReaderGrid(model: EditionsReaderModel, currentPosition: Position, bookmarksGateway: BookmarksGateway?, onEvent: (EditionsReaderEvent) -> Unit, onClick: (UUID) -> Unit) {
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val coroutineScope = rememberCoroutineScope()

    TableOfContentsDrawer(state = drawerState, model = model, onArticleClick = onClick, onEvent = onEvent, content = { showMenuButton ->
            Scaffold(
                topBar = { EditionsReaderGridEditionsReaderGridClosure1x1(model, showMenuButton, coroutineScope, drawerState)() },
                content = { EditionsReaderGridEditionsReaderGridClosure1x2(model, currentPosition, bookmarksGateway, onClick)(it) }
            )
        })
}
