package fi.selbenix.maggio.reader.editions.compose

import android.content.Context
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize

import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import fi.selbenix.maggio.reader.editions.rendering.EditionsReaderImageProvider

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun lazyLayoutFlingBehavior(
    scope: CoroutineScope,
    context: Context,
): LazyLayoutBehavior {
    val flingBehavior = rememberSplineBasedDecay<Offset>()
    return remember(flingBehavior) {
        LazyLayoutBehavior(
            flingSpec = flingBehavior,
            scope = scope,
            context = context,
        )
    }
}

@Composable
public fun rememberPagesState(
    model: EditionsReaderModel,
    windowSize: IntSize,
    edge: Int = 0,
    behavior: LazyLayoutBehavior = lazyLayoutFlingBehavior(
        scope = rememberCoroutineScope(),
        context = LocalContext.current
    ),
    provider: EditionsReaderImageProvider = EditionsReaderImageProvider(
        LocalDensity.current.density,
    ),
): MutableState<EditionsReaderPagesSate> {
    val scope = rememberCoroutineScope()
    val layoutInfo = LayoutInfo(
        swiperSize = windowSize,
        model = model,
    )
    val initialPosition = if (edge >= 0 && edge < model.contentIds.size) {
        Position(modelItemId = model.contentIds[edge]) } else {
        Position(modelItemId = model.contentIds.first())
    }
    return rememberSaveable(
        stateSaver = EditionsReaderPagesSateSaver(
            model,
            windowSize,
            behavior,
            scope,
            provider,
        ),
    ) {
        mutableStateOf(
            EditionsReaderPagesSate(
                currentPosition = initialPosition,
                layoutInfo = layoutInfo,
                behavior = behavior,
                scope = scope,
                imageProvider = provider
            )
        )
    }
}
