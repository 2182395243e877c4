/*
 * Builds and keeps updated a vertical grid of editions for a set of product tags. Construction
 * first sets up the RecyclerView with an empty ConcatAdapter, a span lookup and a refresh
 * container, then collects the content provider's flow. Each update either rebuilds the child
 * adapters (for a New update, or when no adapter exists) or pushes the new model into the existing
 * children. With a model, the children are a latest-edition adapter followed by one collapsible
 * section adapter per section, and updateAdapters depends on that order. Taps from every child go
 * to the standalone's tap handler, and section expansions go back to the content provider; all
 * collectors run in the given lifecycle scope.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

/**
 * Animates a scroll so the item at position settles at the edge chosen by snapMode on both axes;
 * with SNAP_TO_START it lands at the top of a vertical list. Nothing happens when no layout
 * manager is attached.
 */
internal fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
    val smoothScroller: LinearSmoothScroller = object : LinearSmoothScroller(context) {
        override fun getHorizontalSnapPreference(): Int {
            return snapMode
        }

        override fun getVerticalSnapPreference(): Int {
            return snapMode
        }
    }
    smoothScroller.targetPosition = position
    layoutManager?.startSmoothScroll(smoothScroller)
}

/**
 * Controller responsible for showing product (id) related content in a grid layout.
 */
public class EditionsProductController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val localeContext: LocaleContext,
    internal val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
) {
    /**
     * Created once in setupDataSource; it supplies the model updates and also receives section
     * expansions from the child adapters.
     */
    internal var contentProvider: EditionsProductFragmentContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null
    /**
     * Read inside each latest-edition adapter's title lambda, so the button title is worked out
     * again on every call rather than fixed when the adapter is built.
     */
    private val downloadReadButtonTitleProvider = DownloadReadButtonTitleProvider(
        localeContext,
        editionsStandalone.editions.downloadedEditionsProvider,
    )

    /**
     * Replaced entirely by createAdapters; the span lookup reads it on every layout pass.
     */
    internal var adapter: ConcatAdapter? = null
    internal var model: EditionsProductModel? = null

    /**
     * setupView runs first so the RecyclerView already has its layout manager and a placeholder
     * adapter when the first content update arrives.
     */
    init {
        binding.mEmpty.text = localeContext.getString(R.string.ui_issues_empty_text)
        setupView()
        setupDataSource()
    }

    private fun createAdapters(
        model: EditionsProductModel?,
        editionsStandalone: EditionsStandalone,
        uiConfiguration: UiConfiguration,
        libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    ) {
        // A section with zero editions starts collapsed, so a model with sections [3 editions, 0
        // editions] gives an expanded adapter and then a collapsed one.
        val adapters =
            model?.let { nonNullModel ->
                listOf(
                    LatestEditionAdapter(
                        context = context,
                        edition = nonNullModel.latestEdition,
                        coverProvider = editionsStandalone.editions.editionCoverProvider,
                        downloadCoordinator = editionsStandalone.downloadCoordinator,
                        editionsDeleter = editionsStandalone.editionsDeleter,
                        scope = lifecycleScope,
                        uiConfiguration = uiConfiguration,
                        libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
                        buttonTitleProvider = {
                            downloadReadButtonTitleProvider.buttonTitleForProduct(nonNullModel.latestEdition)
                        },
                    ),
                ) +
                    nonNullModel.sections.mapIndexed { index, section ->
                        EditionsCollapsibleSectionAdapter(
                            context = context,
                            editionCoverProvider = editionsStandalone.editions.editionCoverProvider,
                            downloadCoordinator = editionsStandalone.downloadCoordinator,
                            lifecycleScope = lifecycleScope,
                            sectionModel = section,
                            showSectionAsCollapsed = nonNullModel.sections[index].editions.isEmpty(),
                        )
                    }
            } ?: emptyList()

        // The loading indicator is hidden once any result has arrived, including a null model.
        binding.mLoading.visibility = View.GONE

        // A non-null model always yields at least the latest-edition adapter, so only a null model
        // reaches the empty state.
        if (adapters.isEmpty()) {
            binding.mRecyclerView.visibility = View.GONE
            binding.mEmpty.visibility = View.VISIBLE
        } else {
            binding.mRecyclerView.visibility = View.VISIBLE
            binding.mEmpty.visibility = View.GONE
        }

        // Every child must be an EditionTapSource; the tap flows of all children are merged into
        // one collector.
        adapters
            .map { (it as EditionTapSource).editionTappedFlow }
            .merge()
            .onEach {
                editionsStandalone.editionTapHandler.handleTap(it)
            }
            .launchIn(lifecycleScope)

        // Only section adapters that expose an expansion flow are collected.
        adapters
            .filterIsInstance<EditionsCollapsibleSectionAdapter>()
            .mapNotNull { it.sectionExpandedFlow }
            .merge()
            .onEach { editionsSection ->
                contentProvider?.updateWithExpandedSection(editionsSection)
            }.launchIn(lifecycleScope)

        // With shared view types, the children's view type ids reach the outer adapter unchanged,
        // which lets the span lookup compare them with EditionsProductFragmentViewType ordinals.
        val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
        val concatAdapter = ConcatAdapter(config, adapters)
        adapter = concatAdapter
        binding.mRecyclerView.adapter = concatAdapter
    }

    private fun setupDataSource() {
        contentProvider =
            EditionsProductFragmentContentProvider(
                productTags = productTags,
                editionsStandalone = editionsStandalone,
                lifecycleScope = lifecycleScope,
                localeContext = localeContext,
            )
        // Each emission is handled on the lifecycle scope, and the collector stops when that scope
        // ends.
        contentProvider?.contentFlow?.onEach { update ->
            updateContent(update, editionsStandalone)
        }?.launchIn(lifecycleScope)
    }

    private fun setupRecyclerView() {
        val config = ConcatAdapter.Config.Builder().setIsolateViewTypes(false).build()
        // This placeholder keeps adapter non-null before any content arrives.
        adapter = ConcatAdapter(config)
        binding.mRecyclerView.adapter = adapter

        binding.mRecyclerView.apply {
            val gridLayoutManager = EditionsGridLayoutManager(this@EditionsProductController.context)
            gridLayoutManager.spanSizeLookup =
                object : GridLayoutManager.SpanSizeLookup() {
                    // The latest edition and section headers fill a whole row, and each edition
                    // takes one cell; with a span count of 3, a header sits above rows of three
                    // covers. Any other view type throws.
                    override fun getSpanSize(position: Int): Int {
                        val currentAdapter: ConcatAdapter? = this@EditionsProductController.adapter

                        // Until child adapters exist, every position counts as one span.
                        if (currentAdapter == null) {
                            return 1
                        } else if (currentAdapter.adapters.isEmpty()) {
                            return 1
                        }

                        val itemType = currentAdapter.getItemViewType(position)

                        return when (itemType) {
                            EditionsProductFragmentViewType.LATEST_EDITION.ordinal -> gridLayoutManager.spanCount
                            EditionsProductFragmentViewType.HEADER.ordinal -> gridLayoutManager.spanCount
                            EditionsProductFragmentViewType.EDITION.ordinal -> 1
                            else -> throw IllegalStateException("Unknown view type")
                        }
                    }
                }

            layoutManager =
                gridLayoutManager.apply {
                    orientation = RecyclerView.VERTICAL
                }
            addItemDecoration(EditionsProductFragmentMarginDecoration(gridLayoutManager))
            addOnLayoutChangeListener(
                EditionsProductControllerSetupRecyclerViewClosure2(
                    this,
                    this@EditionsProductController,
                ),
            )
        }
    }

    private fun setupView() {
        setupRecyclerView()
        refreshController =
            RefreshableEditionsContainerController(
                refreshContainer = binding.mIssuesRefreshContainer,
                scope = lifecycleScope,
            )
    }

    /**
     * Children map to the model by position: index 0 is the latest edition, and index i uses
     * sections[i - 1], so the model must have at least as many sections as there are section
     * adapters. A section is replaced only when it differs, and the old section's emptiness is
     * passed to updateVisibleItems.
     */
    private fun updateAdapters(
        model: EditionsProductModel,
        concatAdapter: ConcatAdapter,
    ) {
        concatAdapter.adapters.forEachIndexed { index, adapter ->
            if (index == 0) {
                (adapter as LatestEditionAdapter)
                    .edition = model.latestEdition
            } else {
                adapter as EditionsCollapsibleSectionAdapter
                val section = model.sections[index - 1]
                if (adapter.sectionModel != section) {
                    val isSectionEmpty = adapter.sectionModel.editions.isEmpty()
                    adapter.sectionModel = section
                    adapter.updateVisibleItems(isSectionEmpty)
                }
            }
        }
    }

    private fun updateContent(
        modelUpdate: EditionsProductModelUpdate,
        editionsStandalone: EditionsStandalone,
    ) {
        model = modelUpdate.model

        this.model?.let { nonNullModel ->
            val currentUiConfiguration = uiConfiguration
            val currentLibraryEditionsDisplayConfig = libraryEditionsDisplayConfig

            val currentAdapter = adapter

            // Adapters are only re-created for a new model update;
            // otherwise the existing adapters get the new model.

            if (modelUpdate !is EditionsProductModelUpdate.New && currentAdapter != null) {
                updateAdapters(nonNullModel, currentAdapter)
            } else {
                createAdapters(
                    model,
                    editionsStandalone,
                    currentUiConfiguration,
                    currentLibraryEditionsDisplayConfig,
                )
            }
        } ?: run {
            // A null model produces an empty adapter list, which shows the empty text.
            createAdapters(
                null,
                editionsStandalone,
                uiConfiguration,
                libraryEditionsDisplayConfig,
            )
        }
    }

    /**
     * Launches the scroll closure in the lifecycle scope, giving it this controller and the
     * caller's completion.
     */
    public fun scrollToId(
        uuid: String,
        completion: (Boolean) -> Unit,
    ) {
        lifecycleScope.launchWithOuterScope(
            EditionsProductControllerScrollToIdClosure(
                uuid,
                this,
                completion,
            ),
        )
    }
}
