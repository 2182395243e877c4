/*
 * Wires up the screen listing downloaded editions: a deletion coordinator, a grid adapter and a
 * content provider, all connected through flows collected in the lifecycle scope. Each content
 * emission passes the edition list to the coordinator and the adapter, then refreshes the delete
 * toolbar and switches between the empty message and the list. Selection emissions update the
 * adapter's selection and the toolbar. Toolbar callbacks drive the coordinator's edit mode,
 * select-all and deletion. Loading starts last, after every collector has been launched.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.DownloadedEditionsFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DownloadedEditionsController(
    private val context: Context,
    private val binding: FragmentDownloadedEditionsBinding,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val localeContext: LocaleContext
) {
    /**
     * Stays null until the end of setup, so toolbar updates that arrive before then are skipped by
     * the safe call in updateDeletionUI.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null

    init {
        setup()
    }

    private fun setup() {
        binding.empty.text = localeContext.getString(R.string.ui_no_downloads_message)

        val deletionCoordinator = DeletionCoordinator(
            editionsStandalone.editionsDeleter,
            lifecycleScope
        )
        val adapter = DownloadedEditionsAdapter(
            context,
            editionsStandalone.editions.editionCoverProvider,
            editionsStandalone.downloadCoordinator,
            lifecycleScope,
            localeContext
        )
        val contentProvider = DownloadedEditionsFragmentContentProvider(
            editionsStandalone,
            editionsStandalone.downloadCoordinator,
            editionsStandalone.editionsDeleter,
            lifecycleScope
        )

        contentProvider.contentFlow.onEach { editions ->
            deletionCoordinator.allEditions = editions
            adapter.editions = editions
            // The toolbar state comes from whether any edition is currently selected, and it is
            // refreshed on content changes as well as on selection changes.
            updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
            updateView(editions)
        }.launchIn(lifecycleScope)

        deletionCoordinator.getSelectedEditionsFlow().onEach { selectedEditions ->
            adapter.selectedEditions = selectedEditions
            updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
        }.launchIn(lifecycleScope)

        val layoutManager = EditionsGridLayoutManager(context)

        layoutManager.apply {
            // Editions take one cell, every other item spans the whole row
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when {
                        // If spanCount were 3, each edition would take 1 of the 3 cells, so three
                        // covers fit in a row, while any other view type fills all 3 cells on its
                        // own row.
                        adapter.getItemViewType(position) == DownloadedEditionsFragmentViewType.EDITION.ordinal -> 1
                        else -> spanCount
                    }
                }
            }
            orientation = GridLayoutManager.VERTICAL
        }

        with(binding.recyclerView) {
            this.adapter = adapter
            this.layoutManager = layoutManager
            addItemDecoration(DownloadedEditionsFragmentMarginDecoration(layoutManager))
        }

        adapter.editionTappedFlow.onEach { edition ->
            if (deletionCoordinator.isInEditMode) {
                deletionCoordinator.toggleEditionSelection(edition)
            } else {
                editionsStandalone.editionTapHandler.handleTap(edition)
            }
        }.launchIn(lifecycleScope)

        deleteToolbar = DeleteItemsToolbar(
            binding.mDeleteItemsToolbar.mDeleteItemsToolbar,
            binding.mDeleteItemsToolbar.mToolbarDeleteItemsEditInactive,
            binding.mDeleteItemsToolbar.mToolbarDeleteItemsEditActive,
            localeContext.getString(R.string.ui_delete_issues),
            object : DeleteItemsToolbar.Listener {
                override fun viewContainsItems(): Boolean {
                    // Counts every adapter row, including rows that are not editions, so this can
                    // be true even when no edition is listed.
                    return adapter.itemCount > 0
                }

                override fun onItemDeletionModeActivated() {
                    deletionCoordinator.enableEditMode()
                }

                override fun onDeleteButton() {
                    deletionCoordinator.deleteSelectedEditions()
                }

                override fun onSelectButton() {
                    deletionCoordinator.toggleSelectAllEditions()
                }

                override fun onDone() {
                    deletionCoordinator.disableEditMode()
                }
            }
        )

        // Runs in its own coroutine, so setup, which is called from init, returns without waiting
        // for the load to finish.
        lifecycleScope.launch {
            contentProvider.load()
        }
    }

    private fun updateDeletionUI(isDeleting: Boolean) {
        deleteToolbar?.update(isDeleting)
    }

    private fun updateView(editions: List<Edition>) {
        with(binding) {
            // Both views are set from the same emptiness check, so exactly one of the empty
            // message and the list is shown.
            if (editions.isEmpty()) empty.visibility = View.VISIBLE else empty.visibility = View.GONE
            if (editions.isEmpty()) recyclerView.visibility = View.GONE else recyclerView.visibility = View.VISIBLE
        }
    }
}
