/*
 * Embeds the crossword puzzle view in Compose and forwards taps, layout sizes and view release to
 * a ComposePuzzleManager. The manager is built once by rememberPuzzleManager, and only for pages
 * that have a crosswords model. CrosswordsOverlay compares the view's horizontal position in the
 * root with containerSize and moves a visibility state from NotShown to Visible, then between
 * Invisible and Visible. Each change to Visible calls puzzlesDidAppear on the manager.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.maggio.reader.crosswords.PuzzlesViewContainer
import fi.selbenix.maggio.reader.editions.Page

@Composable
fun CrosswordsOverlay(
    containerSize: IntSize,
    manager: ComposePuzzleManager,
) {
    // Starting at NotShown means puzzlesDidAppear waits until the view has been fully in view at
    // least once.
    var visibility by remember { mutableStateOf(Visibility.NotShown) }
    var puzzlesLayoutSize by remember { mutableStateOf<IntSize?>(null) }

    AndroidView(
        factory = { context ->
            PuzzlesViewContainer(
                context = context,
                onLayoutCallback = {},
                onFocusReceived = { manager.clearFocus() },
            ).also {
                // The factory runs once for each view it creates, so this is where the manager
                // gets its container.
                manager.setContainerView(context, it)
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = { offset ->
                        manager.handleTap(offset)
                    },
                )
            }
            .onGloballyPositioned { layoutCoords ->
                val topLeft = layoutCoords.positionInRoot()
                val size = layoutCoords.size
                // Only the horizontal position decides whether the puzzles are on screen
                val isFullyInView = topLeft.x >= 0f &&
                    topLeft.x + size.width.toFloat() <= containerSize.width
                // A partly visible view leaves the state as it is. For example, with a container
                // width of 1000 and a view width of 1000 at x = -300, the view is neither fully in
                // view nor out of view, so nothing changes.
                val isOutOfView = topLeft.x + size.width.toFloat() < 0f ||
                    topLeft.x > containerSize.width

                if (isFullyInView && visibility !== Visibility.Visible) {
                    visibility = Visibility.Visible
                } else if (isOutOfView && visibility === Visibility.Visible) {
                    visibility = Visibility.Invisible
                }

                // onGloballyPositioned also runs on moves such as scrolling, so layouts are
                // recomputed only when the measured size changes.
                if (
                    puzzlesLayoutSize == null ||
                    puzzlesLayoutSize != size
                ) {
                    puzzlesLayoutSize = size
                    manager.updatePuzzlesLayouts(size)
                }
            },
        update = {},
        onReset = {},
        onRelease = { manager.invalidate() },
    )

    // The effect restarts on each visibility change, so a return from Invisible to Visible calls
    // puzzlesDidAppear again.
    LaunchedEffect(visibility) {
        when (visibility) {
            Visibility.Visible -> {
                manager.puzzlesDidAppear()
            }

            Visibility.Invisible,
            Visibility.NotShown,
            -> {
                // DO NOTHING
            }
        }
    }
}

@Composable
fun rememberPuzzleManager(
    page: Page,
    didStartFillingCrossword: () -> Unit,
): ComposePuzzleManager? {
    val crosswordsModel = page.crosswordsModel
    if (crosswordsModel == null) return null
    val keyboardController = LocalSoftwareKeyboardController.current
    // remember has no keys, so a later page or callback passed in is ignored for as long as this
    // call stays in the composition.
    return remember {
        ComposePuzzleManager(
            page = page,
            model = crosswordsModel,
            storagePath = page.paths.basePath,
            keyboardController = keyboardController,
            didStartFillingCrossword = didStartFillingCrossword,
        )
    }
}
