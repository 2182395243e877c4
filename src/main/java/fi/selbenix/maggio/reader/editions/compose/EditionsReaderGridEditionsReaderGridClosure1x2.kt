/*
 * Builds the grid body for a scaffold content slot. It derives a gap from the screen width, pads
 * the grid by that gap, adds the scaffold's top inset to the top padding, and passes the same gap
 * to GridContent.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsReaderModel
import java.util.UUID
import kotlin.math.round

internal class EditionsReaderGridEditionsReaderGridClosure1x2(
    private val model: EditionsReaderModel,
    private val currentPosition: Position,
    private val bookmarksGateway: BookmarksGateway?,
    private val onClick: (UUID) -> Unit
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override operator fun invoke(paddingValues: PaddingValues) {
        // Gap between grid items is 2% of the screen width
        val gapSize = round(LocalConfiguration.current.screenWidthDp * 0.02f).dp
        // For example, a 411 dp wide screen gives round(8.22) = 8 dp, so a 64 dp top inset yields
        // 72 dp top padding. Only the top inset is taken from the scaffold, so start, end and
        // bottom get the gap alone.
        val contentPadding = PaddingValues(
            start = gapSize,
            top = paddingValues.calculateTopPadding() + gapSize,
            end = gapSize,
            bottom = gapSize
        )
        GridContent(model, currentPosition, contentPadding, gapSize, bookmarksGateway, onClick)
    }
}
