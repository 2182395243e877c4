/*
 * The Compose screen for reading an edition: it switches between a swipeable page view and a grid
 * of pages, and reports reader events through onEvent. EditionsReader builds one pages state from
 * the edition model, the window size and the stored page index. It hands that state to small
 * helper composables, and each helper launches a coroutine that collects one flow: position and
 * spread changes, memory trimming, ads model updates or orientation changes. The mode lives in
 * saveable state. Tapping a page in the grid moves the pages state first and then returns to page
 * mode, so the pages open at the tapped position.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.window.layout.WindowMetricsCalculator
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsLink
import fi.selbenix.maggio.reader.editions.LegacyEdition
import fi.selbenix.maggio.reader.editions.ReadingProgressStore
import fi.selbenix.maggio.reader.editions.ads.EditionsReaderDynamicAdsViewModelUpdater
import fi.selbenix.maggio.reader.editions.analytics.AnalyticsCollector
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderEvent
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderGesture
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderOrientation
import java.util.UUID
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
internal fun EditionsReader(
    model: EditionsReaderViewModel,
    progressStore: ReadingProgressStore,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    bookmarksGateway: BookmarksGateway?,
    onTrimMemoryFlow: SharedFlow<Int>,
    onEvent: (EditionsReaderEvent) -> Unit,
    onExit: () -> Unit,
) {
    // The whole model, including its mode, is kept in saveable state so the current mode survives
    // configuration changes. Mode switches write a copy with only the mode changed, so the edition
    // model itself is never replaced here.
    val state = rememberSaveable { mutableStateOf(model) }
    val context = LocalView.current.context
    val configuration = LocalConfiguration.current
    // Computed on every composition from the current configuration, so the lambdas below capture
    // the orientation of the composition that created them.
    val orientation = configuration.analyticsOrientation()
    val windowSize = windowSize()
    val keyboardController = LocalSoftwareKeyboardController.current
    // The initial page comes from the progress store, keyed by the edition id parsed as a UUID.
    // UUID.fromString throws IllegalArgumentException if the id is not in UUID form.
    val pagesState = rememberPagesState(
        state.value.editionModel,
        windowSize,
        progressStore.currentPageIndex(UUID.fromString(state.value.editionModel.edition.id)),
    )

    // A crossword start is reported only for pages that have a content index. For other pages
    // contentIndexForPosition returns null and nothing is sent. The page id is wrapped in Position
    // to look up both indexes.
    val analyticsCollector = AnalyticsCollector { page ->
        val pageIndex = pagesState.value.indexForPosition(Position(page.id))
        val contentIndex = pagesState.value.contentIndexForPosition(Position(page.id))
        if (contentIndex != null) {
            onEvent(EditionsReaderEvent.DidStartFillingCrossword(pageIndex, contentIndex, orientation))
        }
    }

    DetectOrientationChanges(
        configuration = configuration,
        onEvent = onEvent,
    )

    TrimMemory(
        onTrimMemoryFlow = onTrimMemoryFlow,
        state = pagesState.value,
    )

    OpenInitialPageEvent(
        state = pagesState.value,
        orientation = orientation,
        onEvent = onEvent,
    )

    ListenToDynamicAdsUpdates(
        dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
        pagesState = pagesState.value,
    )

    // Back from the grid returns to the pages, otherwise the reader is closed
    BackHandler {
        // In grid mode, back only changes the mode, and the pages state keeps its position.
        if (state.value.mode == EditionsReaderMode.Grid) {
            state.value = state.value.copy(mode = EditionsReaderMode.Page)
        } else {
            onExit()
        }
    }

    // Opens the link's URL with the view's context first, then reports DidOpenLink for the same
    // link.
    val onLinkClicked = { link: EditionsLink ->
        val uri = link.url.toString()
        CommonIntentLauncher.openUrl(uri, context)
        onEvent(EditionsReaderEvent.DidOpenLink(link))
    }

    MaterialTheme {
        when (state.value.mode) {
            EditionsReaderMode.Page -> {
                // Composed only in page mode, so its collectors are cancelled while the grid is
                // shown and start again when the pages return.
                CaptureSwiperEvents(
                    state = pagesState.value,
                    orientation = orientation,
                    dynamicAdsViewModelUpdater = dynamicAdsViewModelUpdater,
                    progressStore = progressStore,
                    onEvent = onEvent,
                    edition = state.value.editionModel.edition,
                    keyboardController = keyboardController,
                )
                // The IME inset padding shrinks the box while the keyboard is open, so the pages
                // are measured above it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.ime),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The grid button switches the mode, reports a tap navigation with the current
                    // orientation, and hides the keyboard if a controller is available.
                    EditionsReaderPages(
                        state = pagesState.value,
                        modifier = Modifier
                            .fillMaxSize()
                            .onGloballyPositioned { coordinates ->
                                if (coordinates.size != pagesState.value.swiperSize &&
                                    coordinates.size.width > 0 && coordinates.size.height > 0
                                ) {
                                    pagesState.value.updateSize(coordinates.size)
                                }
                            },
                        gridButtonClicked = {
                            state.value = state.value.copy(mode = EditionsReaderMode.Grid)
                            onEvent(EditionsReaderEvent.DidNavigateToGridView(EditionsReaderGesture.Tap, orientation))
                            keyboardController?.hide()
                        },
                        analyticsCollector = analyticsCollector,
                        onLinkClicked = onLinkClicked,
                    )
                }
            }
            EditionsReaderMode.Grid -> {
                // The grid receives the current position of the pages state. On a tap, the pages
                // move to that position before the mode flips, so the first page frame shows the
                // tapped page.
                EditionsReaderGrid(
                    model = state.value.editionModel,
                    currentPosition = pagesState.value.currentPosition,
                    bookmarksGateway = bookmarksGateway,
                    onEvent = onEvent,
                    onClick = { position ->
                        pagesState.value.goToPositionFromTapOnGrid(Position(position))
                        state.value = state.value.copy(mode = EditionsReaderMode.Page)
                    },
                )
            }
        }
    }
}

/**
 * When no updater is given, nothing is launched. The effect is keyed on the pages state, so
 * collection restarts if a new state object is passed. distinctUntilChanged drops a model equal to
 * the previous one, so updateModel runs only for real changes.
 */
@Composable
fun ListenToDynamicAdsUpdates(
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    pagesState: EditionsReaderPagesSate,
) {
    if (dynamicAdsViewModelUpdater == null) return
    LaunchedEffect(pagesState) {
        dynamicAdsViewModelUpdater.viewModelSharedFlow
            .distinctUntilChanged()
            .collect {
                pagesState.updateModel(it)
            }
    }
}

@Composable
fun CaptureSwiperEvents(
    state: EditionsReaderPagesSate,
    orientation: EditionsReaderOrientation,
    dynamicAdsViewModelUpdater: EditionsReaderDynamicAdsViewModelUpdater?,
    progressStore: ReadingProgressStore,
    onEvent: (EditionsReaderEvent) -> Unit,
    edition: LegacyEdition,
    keyboardController: SoftwareKeyboardController?,
) {
    // Each collector is keyed on its own flow and only starts over if that flow instance changes.
    // distinctUntilChanged keeps repeated equal positions from reaching the closure, which
    // receives everything it needs to report, store progress and hide the keyboard.
    LaunchedEffect(state.currentPositionSharedFlow) {
        state.currentPositionSharedFlow
            .distinctUntilChanged()
            .collect(
                EditionsReaderCaptureSwiperEventsClosure1x1x1(state, onEvent, orientation, keyboardController, progressStore, edition),
            )
    }

    // Spread index changes are filtered the same way and go to a separate closure that gets only
    // the ads updater, which may be null.
    LaunchedEffect(state.currentSpreadIndexSharedFlow) {
        state.currentSpreadIndexSharedFlow
            .distinctUntilChanged()
            .collect(
                EditionsReaderCaptureSwiperEventsClosure2x1x1(dynamicAdsViewModelUpdater),
            )
    }
}

@Composable
fun TrimMemory(
    onTrimMemoryFlow: SharedFlow<Int>,
    state: EditionsReaderPagesSate,
) {
    // Every emitted trim level is passed on, with no de-duplication, so the same level arriving
    // twice is delivered twice to the closure holding the pages state.
    LaunchedEffect(onTrimMemoryFlow) {
        onTrimMemoryFlow.collect(
            EditionsReaderTrimMemoryClosure1x1x1(state),
        )
    }
}

@Composable
fun OpenInitialPageEvent(
    state: EditionsReaderPagesSate,
    orientation: EditionsReaderOrientation,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // Reports the initially opened page only once, also across configuration changes
    val firstRun = rememberSaveable { mutableStateOf(true) }
    // Setting firstRun to false changes the key and relaunches the effect, but the guard stops a
    // second event. The event uses the position and latest gesture at launch time, so it reflects
    // the page restored from the progress store.
    LaunchedEffect(firstRun.value) {
        if (firstRun.value) {
            firstRun.value = false
            val pageIndex = state.indexForPosition(state.currentPosition)
            val contentIndex = state.contentIndexForPosition(state.currentPosition)
            onEvent(
                EditionsReaderEvent.DidNavigateToPage(
                    pageIndex,
                    contentIndex,
                    state.latestGesture,
                    orientation,
                ),
            )
        }
    }
}

@Composable
fun DetectOrientationChanges(
    configuration: Configuration,
    onEvent: (EditionsReaderEvent) -> Unit,
) {
    // The orientation is read again from configuration through analyticsOrientation, and that
    // value, not the raw flow value, is reported.
    CollectWithInitialSkip(snapshotFlow { configuration.orientation }) {
        val orientation = configuration.analyticsOrientation()
        onEvent(EditionsReaderEvent.DidRotateToOrientation(orientation))
    }
}

/**
 * Returns the bounds of the whole current window in pixels, not the size of the composable. It is
 * recomputed on each recomposition from the view's context.
 */
@Composable
fun windowSize(): IntSize {
    val metrics = WindowMetricsCalculator.getOrCreate()
        .computeCurrentWindowMetrics(LocalView.current.context)
    return IntSize(width = metrics.bounds.width(), height = metrics.bounds.height())
}
