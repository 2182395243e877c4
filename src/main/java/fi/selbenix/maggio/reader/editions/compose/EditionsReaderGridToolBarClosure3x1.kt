/*
 * Draws the filled menu icon in the given tint color. Its null content description gives it no
 * spoken label for accessibility services.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class EditionsReaderGridToolBarClosure3x1(
    private val tintColor: Color
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Icon(Icons.Filled.Menu, contentDescription = null, tint = tintColor)
    }
}
