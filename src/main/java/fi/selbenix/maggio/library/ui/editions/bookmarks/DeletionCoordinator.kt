/*
 * Tracks an edit mode in which the user picks bookmarks and deletes them through the gateway.
 * Selection changes are pushed on selectedBookmarksFlow, and a finished batch deletion is pushed
 * once on deletedBookmarksSharedFlow. Every flow emission runs in a coroutine on the given scope,
 * so it arrives after the calling method returns. Entering or leaving edit mode, or receiving an
 * empty bookmark list, clears the selection.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class DeletionCoordinator(
    private val bookmarksGateway: BookmarksGateway,
    private val scope: CoroutineScope,
) {
    var isInEditMode = false
        private set

    private val mutableSelectedBookmarks = mutableSetOf<Bookmark>()

    /**
     * Both flows have no replay, so a value emitted while nothing collects is lost, and late
     * collectors get only later emissions.
     */
    private val mutableDeletedBookmarksSharedFlow = MutableSharedFlow<Set<Bookmark>>()
    val deletedBookmarksSharedFlow = mutableDeletedBookmarksSharedFlow.asSharedFlow()
    private val selectedBookmarksMutableFlow = MutableSharedFlow<Set<Bookmark>>()
    val selectedBookmarksFlow = selectedBookmarksMutableFlow.asSharedFlow()

    var allBookmarks: List<Bookmark> = emptyList()
        set(bookmarks) {
            field = bookmarks

            // Only an empty list resets edit mode and the selection; a non-empty list is stored
            // without touching the selection.
            if (bookmarks.isEmpty()) {
                isInEditMode = false
                mutableSelectedBookmarks.clear()
                // Emits the live set itself rather than a copy, so collectors hold a reference
                // that later selection changes also alter.
                scope.launch { selectedBookmarksMutableFlow.emit(mutableSelectedBookmarks) }
            }
        }

    val selectedBookmarks: Set<Bookmark>
        get() = mutableSelectedBookmarks

    // Suspends until the gateway reports completion, whatever the outcome.
    private suspend fun deleteBookmark(bookmark: Bookmark) {
        suspendCoroutine { continuation ->
            bookmarksGateway.removeBookmark(
                bookmark.pageNumber,
                bookmark.issueUuid,
                object : BookmarksGateway.BookmarksGatewayCallback {
                    override fun onRequestFinished(requestSucceeded: Boolean) {
                        continuation.resume(Unit)
                    }
                }
            )
        }
    }

    private fun setIsInEditMode(isInEditMode: Boolean) {
        this.isInEditMode = isInEditMode
        mutableSelectedBookmarks.clear()
        scope.launch {
            selectedBookmarksMutableFlow.emit(mutableSelectedBookmarks)
        }
    }

    fun deleteSelectedBookmarks() {
        scope.launch {
            // The snapshot is taken when the coroutine runs. Deletions then run one after another,
            // each waiting for the gateway callback before the next starts.
            val bookmarksToRemove = mutableSelectedBookmarks.toSet()
            bookmarksToRemove.forEach {
                deleteBookmark(it)
                mutableSelectedBookmarks.remove(it)
                selectedBookmarksMutableFlow.emit(mutableSelectedBookmarks)
            }
            // Carries every snapshotted bookmark, and emits an empty set when nothing was
            // selected.
            mutableDeletedBookmarksSharedFlow.emit(bookmarksToRemove)
        }
    }

    fun disableEditMode() {
        setIsInEditMode(false)
    }

    fun enableEditMode() {
        setIsInEditMode(true)
    }

    fun toggleBookmarkSelection(bookmark: Bookmark) {
        // For example, toggling the same bookmark twice leaves the selection as it was, with two
        // emissions.
        if (mutableSelectedBookmarks.contains(bookmark)) {
            mutableSelectedBookmarks.remove(bookmark)
        } else {
            mutableSelectedBookmarks.add(bookmark)
        }
        scope.launch {
            selectedBookmarksMutableFlow.emit(mutableSelectedBookmarks)
        }
    }
}
