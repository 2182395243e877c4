/*
 * Fetches bookmarks from a callback-based provider and republishes each result on a shared flow,
 * using the supplied coroutine scope to emit from inside the callback. Each load call triggers one
 * fetch.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

public class EditionBookmarksFragmentContentProvider(
    private val bookmarksProvider: BookmarksProvider,
    private val scope: CoroutineScope
) {

    /**
     * Created with no replay, so a list emitted while nothing collects is dropped; collect
     * bookmarksFlow before calling load.
     */
    private val bookmarksMutableSharedFlow: MutableSharedFlow<List<Bookmark>> = MutableSharedFlow()

    public val bookmarksFlow: SharedFlow<List<Bookmark>> = bookmarksMutableSharedFlow.asSharedFlow()

    public fun load() {
        bookmarksProvider.load { bookmarks ->
            scope.launch {
                // A null result becomes an empty list, so collectors never see null.
                bookmarksMutableSharedFlow.emit(bookmarks ?: emptyList())
            }
        }
    }
}
