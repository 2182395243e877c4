/*
 * Feeds the editorial section of the springboard list. Position 0 is a header with the section
 * title in its theme colour, and each later position is one edition of the content, bound with its
 * active download if there is one. Taps on editions reach collectors of editionTappedFlow through
 * the edition holders. Download progress from the coordinator is pushed into the list's views
 * while the adapter is attached.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.standalone.databinding.SpringboardEditorialProductsHeaderBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The editorial products section of the springboard: its title, then the editions of the
 * editorial products, which open (or download) on tap.
 */
internal class EditionsEditorialProductsAdapter(
    private val context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val content: EditorialProductsContent,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Set only while attached; the download collector skips its updates while this is null.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Handed to every edition holder to emit taps; with no replay, a tap made while nothing
     * collects is dropped.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // Runs for the life of the scope rather than the attachment. Each emission updates the
        // views of every active download.
        downloadCoordinator.activeDownloadsFlow.onEach { informations ->
            val recyclerView = recyclerView ?: return@onEach
            informations.values.forEach { updateDownloadInformation(recyclerView, it) }
        }.launchIn(scope)
    }

    /**
     * One extra position for the header, so an empty edition list still shows the title.
     */
    override fun getItemCount(): Int = content.editions.size + 1

    override fun getItemViewType(position: Int): Int =
        if (position == 0) EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal else EditionsSpringboardFragmentViewType.EDITION.ordinal

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal) {
            val binding = SpringboardEditorialProductsHeaderBinding.inflate(layoutInflater, parent, false)
            // Title and colour are set only here, since onBindViewHolder binds nothing for the
            // header.
            binding.title.text = content.title
            binding.title.setTextColor(content.titleColor.colorForCurrentTheme(context))
            object : RecyclerView.ViewHolder(binding.root) {}
        } else {
            EditionViewHolder(MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false), coverProvider, mutableEditionTappedFlow, scope)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EditionViewHolder) {
            // Minus one for the header at position 0; the download is null for an edition with
            // none active.
            val edition = content.editions[position - 1]
            holder.bind(edition, downloadCoordinator.activeDownloads[edition.id])
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // Edition holders are released before the base class handles the recycling.
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }
}
