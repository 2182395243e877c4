package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Reports a tap at [tapPosition] once [doubleTapTimeout] has passed without the tap becoming a
 * double tap (the caller cancels this wait when a second tap comes).
 */
internal suspend fun awaitTapTimeout(
    doubleTapTimeout: Long,
    onTap: (Offset) -> Unit,
    tapPosition: Ref.ObjectRef<Offset>,
) {
    delay(doubleTapTimeout)
    onTap(tapPosition.element)
}
