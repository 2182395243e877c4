/*
 * Binds one edition to a grid cell, loads its cover and shows download progress. bind stores the
 * edition, then queues the view work with post so it runs later on the view's thread. Taps on the
 * cover emit the edition into a shared flow from the given coroutine scope. recycle cancels the
 * pending cover load and clears the image and progress indicator before the holder is reused.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    internal val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
    private val scope: CoroutineScope,
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Set by bind and cleared by recycle, so while the holder is recycled it reads null.
     */
    var edition: Edition? = null
    private var loadCoverCancelable: Cancelable? = null

    fun bind(edition: Edition, information: EditionDownloadInformation?) {
        this.edition = edition

        // The cover load, title, relayout and progress update all run after this call returns, not
        // during bind.
        binding.root.post {
            // The returned handle is kept so recycle can cancel a cover load that is still
            // running.
            loadCoverCancelable = configureCover(edition, binding, coverProvider)
            binding.mName.text = edition.title
            binding.root.requestLayout()
            information?.let {
                updateDownloadInformation(information)
            }
        }

        binding.mImage.setOnClickListener {
            // emit is a suspending call, so it is launched in the scope rather than called from
            // the click listener.
            scope.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
    }

    /**
     * Cancelling the load and clearing the bitmap keeps an old cover from appearing when this
     * holder shows another edition.
     */
    fun recycle() {
        edition = null
        loadCoverCancelable?.cancel()
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.visibility = View.GONE
    }

    /**
     * Redraws the cover image and progress view from the given download state; bind calls it only
     * when its information is not null.
     */
    fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, downloadInformation)
    }
}
