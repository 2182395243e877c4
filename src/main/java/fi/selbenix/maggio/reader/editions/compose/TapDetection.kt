/*
 * Lays an empty, full-size Box over its area that reports each gesture's first down position
 * through onTapped. It never consumes the pointer events, so other handlers can still react to the
 * same touch.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope

@Composable
fun TapDetection(
  onTapped: (tapPosition: Offset) -> Unit
  ) {
  Box(
    modifier = Modifier
      .fillMaxSize()
      .pointerInput(Unit) {
        detectTapWithoutConsume { tapPosition: Offset -> onTapped(tapPosition) }
      }
  )
}

/**
 * Reports the position of the first down of each gesture without consuming the pointer events.
 */
suspend fun PointerInputScope.detectTapWithoutConsume(tap: (Offset) -> Unit) {
  coroutineScope {
    var tapPosition = Offset.Zero
    awaitEachGesture {
      // This waits for a down that no other handler has consumed. It fires on press, not release,
      // without waiting for an up.
      tapPosition = awaitFirstDown(requireUnconsumed = true).position
      tap(tapPosition)
    }
  }
}
