/*
 * Wraps a drawer close as a suspend function taking a CoroutineScope; invoke returns once
 * DrawerState.close() resumes.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

// Closes the drawer.
internal class TableOfContentsDrawerTableOfContentsDrawerClosure2x1x1x1(
  private val drawerState: DrawerState
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    drawerState.close()
  }
}
