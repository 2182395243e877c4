/*
 * Renders the grid screen's toolbar with a click handler that toggles the navigation drawer. The
 * suspending open or close call is launched in the given coroutine scope, because a click handler
 * cannot suspend.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EditionsReaderGridEditionsReaderGridClosure1x1(
    private val model: EditionsReaderModel,
    private val drawerIsAvailable: Boolean,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Keyed on scope and drawer state, so recompositions reuse the same handler until either
        // of them changes.
        val onNavigationIconClicked: () -> Unit = remember(scope, drawerState) {
            {
                // Toggles the drawer between open and closed
                scope.launch {
                    if (drawerState.currentValue == DrawerValue.Open) {
                        drawerState.close()
                    } else {
                        drawerState.open()
                    }
                }
                // The launched Job is dropped so that the lambda matches the () -> Unit type.
                Unit
            }
        }
        ToolBar(model, drawerIsAvailable, onNavigationIconClicked)
    }
}
