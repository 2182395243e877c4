/*
 * Shows a fixed list of editions as grid cells and reports cover taps as product tags on
 * productTappedFlow. Each cell has a cover and, depending on the springboard config, a name. Each
 * holder starts its cover load from a task posted to the cell's root view and keeps the returned
 * Cancelable. When a cell is recycled, recycle cancels that load, clears the bitmap and makes the
 * info area visible again.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.SpringboardConfig.IssueTitle
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsSpringboardAdapter(
    context: Context,
    private val coverProvider: EditionCoverBitmapProvider,
    private val editions: List<Edition>,
    private val springboardConfig: SpringboardConfig,
    private val scope: CoroutineScope
) : RecyclerView.Adapter<EditionsSpringboardAdapter.SpringboardItemHolder>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Created with default settings, so there is no replay or buffer: a tap emitted while nothing
     * collects is dropped.
     */
    private val mutableProductTappedFlow = MutableSharedFlow<String>()
    val productTappedFlow: SharedFlow<String> = mutableProductTappedFlow.asSharedFlow()

    override fun getItemCount() = editions.size

    /**
     * Every position reports the PRODUCT ordinal, so all cells share one holder type and
     * onCreateViewHolder ignores viewType.
     */
    override fun getItemViewType(position: Int): Int = EditionsSpringboardFragmentViewType.PRODUCT.ordinal

    override fun onBindViewHolder(holder: SpringboardItemHolder, position: Int) {
        holder.bindEdition(editions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpringboardItemHolder {
        val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
        return SpringboardItemHolder(binding, scope)
    }

    override fun onViewRecycled(holder: SpringboardItemHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    inner class SpringboardItemHolder(
        private val binding: MRecyclerGridItemIssueBinding,
        private val scope: CoroutineScope
    ) : RecyclerView.ViewHolder(binding.root) {

        private var loadCoverCancelable: Cancelable? = null

        fun bindEdition(edition: Edition) {
            // The cover load and title setup run later on the UI thread through post, not inside
            // the bind call itself.
            binding.root.post {
                loadCoverCancelable = configureCover(edition, binding, coverProvider)
                // IssueTitle picks the text: PRODUCT shows productName, TITLE shows title, and
                // NONE hides the info area with GONE so it takes no space.
                when (springboardConfig.issueTitle) {
                    IssueTitle.PRODUCT -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.productName
                    }
                    IssueTitle.TITLE -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.title
                    }
                    IssueTitle.NONE -> {
                        binding.mInfoArea.visibility = View.GONE
                    }
                }
                // Asks for a new layout pass because visibility and text may have changed.
                binding.root.requestLayout()
            }
            // Set on every bind and replacing the previous listener, so a reused cell emits the
            // tag of the edition it now shows, from a coroutine in the supplied scope.
            binding.mImage.setOnClickListener {
                scope.launch {
                    mutableProductTappedFlow.emit(edition.productTag)
                }
            }
        }

        fun recycle() {
            loadCoverCancelable?.cancel()
            binding.mImage.setImageBitmap(null)
            binding.mInfoArea.visibility = View.VISIBLE
        }
    }
}
