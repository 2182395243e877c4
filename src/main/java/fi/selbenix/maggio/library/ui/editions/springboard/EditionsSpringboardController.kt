/*
 * Shows product and editorial edition tiles in a grid RecyclerView and rebuilds its adapters each
 * time the content provider emits. Construction first sets up the view (a grid layout manager with
 * span rules, a margin decoration and the refresh container) and then starts collecting the
 * content flow in the given scope. Each emission becomes a ConcatAdapter holding a product adapter
 * and, when present, an editorial adapter. Product taps switch to the matching library tab, and
 * edition taps go to the edition tap handler. The span lookup and the configuration-change path
 * both read the current ConcatAdapter from a shared field.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.editions.product.SpringboardGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.SpringboardMarginDecoration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionsSpringboardController(
    private val context: Context,
    private val springboardConfig: SpringboardConfig,
    private val springboardTabs: List<SpringboardTab>,
    private val editionsStandalone: EditionsStandalone,
    private val binding: FragmentEditionsSpringboardBinding,
    private val scope: CoroutineScope,
) {
    private var contentProvider: EditionsSpringboardContentProvider? = null
    /**
     * Holds the ConcatAdapter the span lookup and onConfigurationChanged read; updateContent
     * replaces it wholesale.
     */
    private var adapter: ConcatAdapter? = null
    private var refreshController: RefreshableEditionsContainerController? = null

    init {
        // The view is set up before the data source starts, so the layout manager and decoration
        // are in place when the first content reaches updateContent.
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        contentProvider = EditionsSpringboardContentProvider(
            springboardConfig.productTags,
            springboardConfig.editorialProductsConfig,
            editionsStandalone,
            scope
        ).also {
            // Collection runs in the caller's scope and stops only when that scope is cancelled.
            it.contentFlow.onEach { content ->
                updateContent(content)
            }.launchIn(scope)
        }
    }

    private fun setupRecyclerView() {
        // With isolated view types off, child adapters report their own view type values
        // unchanged, so getItemViewType returns the enum ordinals that the span lookup matches on.
        val adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build())
        with(binding.recyclerView) {
            // This assigns the controller's field, not the RecyclerView's adapter. Until content
            // arrives, the field holds an empty ConcatAdapter, so every span size is 1.
            this@EditionsSpringboardController.adapter = adapter
            val spacerLayoutManager =
                SpringboardGridLayoutManager(context, springboardConfig).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // The adapter is replaced whenever new content arrives, so always read the current one
                            val currentAdapter = this@EditionsSpringboardController.adapter
                            if (currentAdapter == null || currentAdapter.adapters.isEmpty()) {
                                return 1
                            }
                            return when (currentAdapter.getItemViewType(position)) {
                                EditionsSpringboardFragmentViewType.PRODUCT.ordinal -> {
                                    1
                                }

                                EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal -> {
                                    // A header fills a whole row. With spanCount 3, a header takes
                                    // all 3 spans, while products and editions take 1 each.
                                    spanCount
                                }

                                EditionsSpringboardFragmentViewType.EDITION.ordinal -> {
                                    1
                                }

                                else -> error("Unknown view type")
                            }
                        }
                    }
                    orientation = LinearLayoutManager.VERTICAL
                }
            layoutManager = spacerLayoutManager
            addItemDecoration(SpringboardMarginDecoration(spacerLayoutManager))
        }
    }

    private fun setupView() {
        setupRecyclerView()
        refreshController = RefreshableEditionsContainerController(binding.editionsRefreshContainer, scope)
    }

    private suspend fun showTab(tabIdentifier: String) {
        // This suspends until the library view controller is available. A failed result becomes
        // null, and then no tab is shown.
        Provider
            .libraryViewController.single
            .valueResult()
            .getOrNull()?.showTab(tabIdentifier)
    }

    private fun updateContent(content: SpringboardContent) {
        val newAdapters = mutableListOf<RecyclerView.Adapter<*>>()
        val adapter = EditionsSpringboardAdapter(
            context,
            editionsStandalone.editions.editionCoverProvider,
            content.editions,
            springboardConfig,
            scope
        )
        // The product adapter emits product tags. The first tab whose productTags contain the tag
        // is shown, and a tag that matches no tab is ignored.
        adapter.productTappedFlow.onEach {
            val tab = springboardTabs.firstOrNull { tab ->
                tab.productTags.contains(it)
            }
            if (tab != null) {
                showTab(tab.identifier)
            }
        }.launchIn(scope)
        newAdapters.add(adapter)

        val editorialProductsContent = content.editorialProductsContent
        // The editorial section is added only when the content has one. Otherwise the grid holds
        // just the product adapter.
        if (editorialProductsContent != null) {
            val editions = EditionsEditorialProductsAdapter(
                context,
                editionsStandalone.editions.editionCoverProvider,
                editorialProductsContent,
                editionsStandalone.downloadCoordinator,
                scope
            )
            editions.editionTappedFlow.onEach {
                editionsStandalone.editionTapHandler.handleTap(it)
            }.launchIn(scope)
            newAdapters.add(editions)
        }

        // A fresh ConcatAdapter is built from the new child list rather than mutating the old one,
        // and the field is updated before the RecyclerView so that span lookups see the same
        // adapter.
        this.adapter = ConcatAdapter(ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build(), newAdapters)
        binding.recyclerView.adapter = this.adapter
    }

    fun onConfigurationChanged() {
        binding.recyclerView.apply {
            // The first visible position is captured before the adapter is reattached. If the
            // layout manager is not a GridLayoutManager, position 0 is used.
            val position = (layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
            adapter = this@EditionsSpringboardController.adapter
            // Reattaching the adapter rebinds every view, so scrolling restores the earlier
            // position. For example, if item 12 was first visible, the list returns to item 12.
            layoutManager?.scrollToPosition(position)
        }
    }
}
