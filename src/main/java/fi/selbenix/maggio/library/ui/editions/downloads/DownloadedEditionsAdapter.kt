/*
 * Shows a header row followed by a grid of downloaded editions, each with a selection overlay and
 * live download progress. Position 0 is always the header, so edition indexes are shifted by one.
 * Setting `editions` rebinds every row, while setting `selectedEditions` refreshes overlays only
 * on cells currently laid out. A collector started at construction on the given scope pushes each
 * active-download update into the attached RecyclerView, and cover taps are emitted through
 * `editionTappedFlow`.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class DownloadedEditionsAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Set only between the attach and detach callbacks; while it is null, selection refreshes and
     * download updates are skipped.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Off-screen cells are not touched here; they pick up the new selection when
     * `onBindViewHolder` rebinds them.
     */
    var selectedEditions: Set<Edition> = emptySet()
        set(value) {
            field = value
            updateVisibleCells()
        }

    var editions: List<Edition> = emptyList()
        set(value) {
            field = value
            // There is no diffing, so any change rebinds every row, including the header.
            notifyDataSetChanged()
        }

    /**
     * Has no replay, so taps made while nothing collects are not kept for later collectors.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private fun updateVisibleCells() {
        val recyclerView = recyclerView ?: return
        // Any layout manager other than GridLayoutManager skips the refresh entirely.
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        for (i in firstVisiblePosition..lastVisiblePosition) {
            // The header at position 0 fails this cast and is skipped, as are positions without a
            // laid-out holder.
            val child =
                recyclerView.findViewHolderForAdapterPosition(i) as? EditionViewHolder ?: continue
            child.updateSelectedOverlay(selectedEditions.contains(child.edition))
        }
    }

    init {
        // Runs for the lifetime of `scope`. Updates that arrive while detached are lost, but cells
        // still show current progress on rebind because `onBindViewHolder` reads `activeDownloads`
        // directly.
        downloadCoordinator.activeDownloadsFlow.onEach { informations ->
            val recyclerView = recyclerView ?: return@onEach
            informations.values.forEach {
                updateDownloadInformation(recyclerView, it)
            }
        }.launchIn(scope)
    }

    // region Adapter
    override fun getItemCount(): Int = editions.count() + 1

    /**
     * The view type is the enum ordinal, which `onCreateViewHolder` maps back to the enum.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) DownloadedEditionsFragmentViewType.HEADER.ordinal else DownloadedEditionsFragmentViewType.EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EditionViewHolder -> {
                // Subtracts one to skip the header, so position 3 shows `editions[2]`.
                val edition = editions[position - 1]
                // This is null when the edition has no active download, and `bind` then leaves the
                // progress view untouched.
                val information = downloadCoordinator.activeDownloads[edition.id]
                holder.bind(edition, information, selectedEditions.contains(edition))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (DownloadedEditionsFragmentViewType.values()[viewType]) {
            DownloadedEditionsFragmentViewType.HEADER -> {
                val binding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }
            DownloadedEditionsFragmentViewType.EDITION -> {
                val binding =
                    MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
                EditionViewHolder(binding, scope)
            }
        }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    /**
     * Clears the cell's edition and image before the holder is reused.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is EditionViewHolder -> {
                holder.recycle()
            }
        }
        super.onViewRecycled(holder)
    }
    // endregion

    // region ViewHolders
    inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Set once at creation, because `onBindViewHolder` does nothing for the header.
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_downloads)
            binding.mSectionIndicator.isVisible = false
        }
    }

    inner class EditionViewHolder(
        private val binding: MRecyclerGridItemIssueBinding,
        private val scope: CoroutineScope,
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Matched against `selectedEditions` by `updateVisibleCells`. It becomes null after
         * `recycle`, so a recycled holder never matches.
         */
        var edition: Edition? = null

        private var loadCoverCancelable: Cancelable? = null

        private fun updateDownloadInformation(information: EditionDownloadInformation) {
            updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, information)
        }

        fun bind(edition: Edition, information: EditionDownloadInformation?, selected: Boolean) {
            this.edition = edition
            // Cover, title and progress are applied on a later UI loop pass, while the selection
            // overlay below is applied immediately.
            binding.root.post {
                configureCover(edition, binding, coverProvider)
                binding.mName.text = edition.title
                binding.root.requestLayout()
                information?.let(::updateDownloadInformation)
            }

            // Replaces the previous listener on every bind. The emit is launched in a coroutine
            // because `emit` is a suspending call.
            binding.mImage.setOnClickListener {
                scope.launch {
                    mutableEditionTappedFlow.emit(edition)
                }
            }
            updateSelectedOverlay(selected)
        }

        fun recycle() {
            edition = null
            loadCoverCancelable?.cancel()
            // Clears the bitmap so a reused cell does not briefly show the previous edition's
            // cover.
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.isVisible = selected
        }
    }
    // endregion
}
