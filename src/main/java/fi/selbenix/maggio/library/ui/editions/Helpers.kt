/*
 * Helpers for the edition grid: loading cover bitmaps into a grid item, sending a download update
 * to the visible holder that shows that edition, and resizing a progress view over a cover. Cover
 * height follows the edition's aspect ratio and is scaled from the item root's current width, so
 * the root must already be laid out with a nonzero width.
 */
package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

fun configureCoverWithoutResizing(edition: Edition, binding: MRecyclerGridItemIssueBinding, coverProvider: EditionCoverBitmapProvider): Cancelable =
    binding.mImage.run {
        val imageWidth = binding.root.width
        // Multiplying before dividing keeps integer precision. For example, a root width of 300
        // with an 800-high, 600-wide cover gives 300*800/600 = 400.
        val imageHeight = imageWidth * edition.coverSize.height / edition.coverSize.width
        // The provider's Cancelable is returned to the caller, and its callback puts the bitmap
        // into the image view.
        coverProvider.coverBitmapForEdition(edition, IntSize(imageWidth, imageHeight)) { bitmap, _ ->
            setImageBitmap(bitmap)
        }
    }


fun configureCover(edition: Edition, binding: MRecyclerGridItemIssueBinding, coverProvider: EditionCoverBitmapProvider): Cancelable =
    binding.mImage.run {
        val imageWidth = binding.root.width
        val imageHeight = imageWidth * edition.coverSize.height / edition.coverSize.width
        // Unlike the variant above, this also sets the image and the selection overlay to the
        // computed size before the bitmap is requested.
        layoutParams = FrameLayout.LayoutParams(imageWidth, imageHeight)
        binding.mSelectedIssueOverlay.layoutParams = FrameLayout.LayoutParams(imageWidth, imageHeight)
        coverProvider.coverBitmapForEdition(edition, IntSize(imageWidth, imageHeight)) { bitmap, _ ->
            setImageBitmap(bitmap)
        }
    }

fun updateDownloadInformation(recyclerView: RecyclerView, info: EditionDownloadInformation) {
    val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
    val firstVisibleItem = gridLayoutManager.findFirstVisibleItemPosition()
    val lastVisibleItem = gridLayoutManager.findLastVisibleItemPosition()
    // Only on-screen positions are searched, and the loop stops at the first holder whose edition
    // id matches. Items scrolled off screen receive nothing here.
    for (i in firstVisibleItem..lastVisibleItem) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(i) as? EditionViewHolder ?: continue
        if (viewHolder.edition?.id != info.edition.id) { continue }
        viewHolder.updateDownloadInformation(info)
        break
    }
}

fun updateDownloadProgressView(cover: View, loadingProgressView: View, downloadInformation: EditionDownloadInformation) {

    if (downloadInformation.state == EditionDownloadState.DOWNLOADING) {
        loadingProgressView.visibility = View.VISIBLE
    } else {
        loadingProgressView.visibility = View.GONE
    }

    // The progress view covers the part of the cover that is not downloaded yet
    fun View.matchAreaWithProgress(progress: Float) {
        // The covered width shrinks as progress grows. For example, a 400px cover at progress 0.25
        // leaves 400 - 100 = 300px covered.
        val width = width - (width * progress).toInt()
        val layoutParams = loadingProgressView.layoutParams
        // Returning early on an unchanged width avoids a layout request on every progress tick.
        if (width == layoutParams.width) return
        layoutParams.width = width
        layoutParams.height = height
        loadingProgressView.requestLayout()
    }

    var progress = downloadInformation.progress
    // Negative progress is raised to 0, which keeps the whole cover covered.
    if (progress < 0f) { progress = 0f }

    cover.matchAreaWithProgress(progress)
}
