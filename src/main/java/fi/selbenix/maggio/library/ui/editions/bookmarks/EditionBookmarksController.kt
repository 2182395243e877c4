/*
 * Wires the bookmarks screen by building an adapter, a content provider and a DeletionCoordinator,
 * then collecting their flows in the given scope to keep the list, empty view and delete toolbar
 * in step. Loaded bookmarks go to both the coordinator and the adapter, selection changes go to
 * the adapter and toolbar, and each completed deletion triggers a reload. A tap either toggles
 * selection in edit mode or opens the edition at the bookmark's page. Setup runs from init and
 * ends with the first load, after every collector has been launched.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.ui.editions.product.EditionBookmarksFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionBookmarksController(
    private val context: Context,
    private val binding: FragmentEditionBookmarksBinding,
    private val bookmarksGateway: BookmarksGateway,
    private val bookmarksProvider: BookmarksProvider,
    private val localeContext: LocaleContext,
    private val editionOpener: EditionsInteractiveOpener,
    private val scope: CoroutineScope,
) {
    /**
     * Assigned near the end of setup; until then updateDeletionUI changes nothing.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null
    /**
     * Kept in fields so load and onConfigurationChanged can reach these objects after setup, where
     * same-named locals shadow them.
     */
    private var contentProvider: EditionBookmarksFragmentContentProvider? = null
    private var adapter: EditionBookmarksAdapter? = null

    init {
        setup()
    }

    private fun setup() {
        binding.empty.setText(localeContext.getString(R.string.ui_no_bookmarks_message))
        val recyclerView = binding.recyclerView
        val deletionCoordinator = DeletionCoordinator(bookmarksGateway, scope)

        // apply stores the instance in the field, while the local val lets the lambdas below use
        // it without null checks.
        val adapter =
            EditionBookmarksAdapter(context, localeContext, scope).apply { adapter = this }
        val contentProvider = EditionBookmarksFragmentContentProvider(
            bookmarksProvider,
            scope,
        ).apply { contentProvider = this }

        contentProvider
            .bookmarksFlow
            .onEach { jointList ->
                deletionCoordinator.allBookmarks = jointList
                adapter.bookmarks = jointList
                // The toolbar is refreshed on every list change as well, because a selection can
                // still be active when new content arrives.
                updateDeletionUI(!deletionCoordinator.selectedBookmarks.isEmpty())
                updateView(jointList)
            }
            .launchIn(scope)
        deletionCoordinator
            .selectedBookmarksFlow
            .onEach { selectedBookmarks ->
                adapter.selectedBookmarks = selectedBookmarks
                updateDeletionUI(!deletionCoordinator.selectedBookmarks.isEmpty())
            }
            .launchIn(scope)
        deletionCoordinator
            .deletedBookmarksSharedFlow
            .onEach {
                // Deletion does not edit the adapter directly; the reloaded list reaches the
                // screen through bookmarksFlow above.
                contentProvider.load()
            }
            .launchIn(scope)

        val gridLayoutManager = EditionsGridLayoutManager(context)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Bookmark cells fill one column and any other view type fills the whole row; with
                // a span count of 3, a bookmark gets 1 and another item gets 3.
                return if (adapter.getItemViewType(position) == EditionBookmarksFragmentViewType.BOOKMARK.ordinal) {
                    1
                } else {
                    gridLayoutManager.spanCount
                }
            }
        }
        gridLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.adapter = adapter
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(EditionBookmarksFragmentMarginDecoration(gridLayoutManager))
        adapter
            .bookmarkTappedFlow
            .onEach { bookmark ->
                if (deletionCoordinator.isInEditMode) {
                    deletionCoordinator.toggleBookmarkSelection(bookmark)
                } else {
                    val id = EditionOpeningInfo.Id(bookmark.issueUuid, bookmark.pageNumber)
                    editionOpener.openEdition(id)
                }
            }
            .launchIn(scope)

        deleteToolbar = binding.mDeleteItemsToolbar.run {
            DeleteItemsToolbar(
                mDeleteItemsToolbar,
                mToolbarDeleteItemsEditInactive,
                mToolbarDeleteItemsEditActive,
                localeContext.getString(R.string.ui_delete_bookmarks),
                object : DeleteItemsToolbar.Listener {
                    // Left empty because select-all is disabled just below.
                    override fun onSelectButton() {}

                    override fun onDeleteButton() {
                        deletionCoordinator.deleteSelectedBookmarks()
                    }

                    override fun onItemDeletionModeActivated() {
                        deletionCoordinator.enableEditMode()
                    }

                    override fun onDone() {
                        deletionCoordinator.disableEditMode()
                    }

                    // Counts every adapter row, which per the span lookup can include items that
                    // are not bookmarks.
                    override fun viewContainsItems(): Boolean {
                        return adapter.itemCount > 0
                    }
                },
            )
        }.apply {
            setSelectAllEnabled(false)
        }
        // Triggered last, so the first emission already finds every collector in place.
        contentProvider.load()
    }

    private fun updateDeletionUI(hasBookmarksSelected: Boolean) {
        deleteToolbar?.update(hasBookmarksSelected)
    }

    private fun updateView(jointList: List<Bookmark>) {
        val emptyView = binding.empty
        val recyclerView = binding.recyclerView
        // Both views are set on every call, so switching between empty and non-empty states never
        // leaves both visible.
        if (jointList.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * After construction the provider is already set by init, so this reloads and the result flows
     * through the collectors in setup.
     */
    fun load() {
        contentProvider?.load()
    }

    fun onConfigurationChanged() {
        val recyclerView = binding.recyclerView
        val layoutManager = recyclerView.layoutManager
        // Falls back to position 0 when the layout manager is missing or not a grid.
        val currentTopItemIndex: Int =
            (layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        // Reattach the adapter so items are laid out again, then restore the scroll position.
        recyclerView.adapter = adapter
        // If item 12 was the first visible one before the change, the list is scrolled back to
        // item 12 after the reattach.
        recyclerView.layoutManager?.scrollToPosition(currentTopItemIndex)
    }

}
