/*
 * Shows one section of editions: a header row, then, when expanded, one row per edition. Tapping
 * the header toggles the collapsed state. A section that has no editions yet is not opened; the
 * tap emits the section on sectionExpandedFlow. The owner then sets a new sectionModel and calls
 * updateVisibleItems, which opens a section that was empty. For as long as lifecycleScope lives,
 * active downloads are pushed to the attached RecyclerView; taps on editions go out on
 * editionTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * One month or year of a product's editions: a header that collapses and expands the section,
 * then the section's editions. Expanding a section whose editions are not loaded yet asks for
 * them through [sectionExpandedFlow]; they arrive as a new [sectionModel].
 */
internal class EditionsCollapsibleSectionAdapter(
    private val context: Context,
    private val editionCoverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val lifecycleScope: CoroutineScope,
    var sectionModel: EditionsSection,
    showSectionAsCollapsed: Boolean,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Set only while attached; download updates are skipped while it is null.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Only the header row is listed while true.
     */
    private var isCollapsed = showSectionAsCollapsed

    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private val mutableSectionExpandedFlow = MutableSharedFlow<EditionsSection>()
    val sectionExpandedFlow: SharedFlow<EditionsSection> = mutableSectionExpandedFlow.asSharedFlow()

    init {
        // Each emission updates every active download in the attached list, outside any rebinding.
        downloadCoordinator.activeDownloadsFlow.onEach { informations ->
            val recyclerView = recyclerView ?: return@onEach
            informations.values.forEach { updateDownloadInformation(recyclerView, it) }
        }.launchIn(lifecycleScope)
    }

    /**
     * Shows the editions of a new [sectionModel]: a section that had no editions loaded and was
     * expanded by the user opens with them.
     */
    fun updateVisibleItems(isSectionEmpty: Boolean) {
        // Only a section that was empty and now has editions opens; for example, a tap that asked
        // for editions ends with them shown. Otherwise the collapsed state stays.
        if (isSectionEmpty && sectionModel.editions.isNotEmpty()) {
            isCollapsed = false
        }
        notifyDataSetChanged()
    }

    /**
     * Collapsed shows only the header; expanded shows the header plus each edition, for example 1
     * + 12 rows.
     */
    override fun getItemCount(): Int = if (isCollapsed) 1 else sectionModel.editions.size + 1

    override fun getItemViewType(position: Int): Int =
        if (position == 0) EditionsProductFragmentViewType.HEADER.ordinal else EditionsProductFragmentViewType.EDITION.ordinal

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == EditionsProductFragmentViewType.HEADER.ordinal) {
            HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
        } else {
            // Edition holders get the tap flow and scope so they can emit taps themselves.
            EditionViewHolder(
                MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false),
                editionCoverProvider,
                mutableEditionTappedFlow,
                lifecycleScope,
            )
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(this)
            is EditionViewHolder -> {
                // Shifted by one for the header.
                val edition = sectionModel.editions[position - 1]
                // Passes the edition's active download, or null when none is running.
                holder.bind(edition, downloadCoordinator.activeDownloads[edition.id])
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    private fun toggle() {
        // An empty collapsed section stays collapsed and asks for its editions instead;
        // updateVisibleItems opens it once they arrive.
        if (isCollapsed && sectionModel.editions.isEmpty()) {
            lifecycleScope.launch {
                mutableSectionExpandedFlow.emit(sectionModel)
            }
            return
        }
        isCollapsed = !isCollapsed
        notifyDataSetChanged()
    }

    // The sections' adapters share their view types (ConcatAdapter), so a header may be bound by another section
    class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * The click listener is set on each bind, so a shared header toggles the section that
         * bound it last.
         */
        fun bind(section: EditionsCollapsibleSectionAdapter) {
            binding.mSectionTitle.text = section.sectionModel.title
            // The indicator points sideways when collapsed and is turned 90 degrees when expanded.
            binding.mSectionIndicator.rotation = if (section.isCollapsed) 0f else 90f
            binding.root.setOnClickListener { section.toggle() }
        }
    }
}
