/*
 * Draws one cell of a lazy spread grid: the index picks a spread from the model's ad-free list,
 * which is shown flagged when it holds the current position, with clicks passed to the callback.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsReaderModel

internal class EditionsReaderGridGridContentClosure1x1x1(
    private val model: EditionsReaderModel,
    private val currentPosition: Position,
    private val bookmarksGateway: BookmarksGateway?,
    private val onItemClick: (Position) -> Unit
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(items: LazyGridItemScope, index: Int) {
        // The third argument flags the spread as current: for example, contentIds [4, 5] with
        // modelItemId 5 gives true.
        SpreadGridItem(
            model.edition,
            model.spreadsWithoutAds[index],
            model.spreadsWithoutAds[index].contentIds.contains(currentPosition.modelItemId),
            model.spreadAspectRatio,
            bookmarksGateway,
            onItemClick
        )
    }
}
