/*
 * Mirrors the coordinator's isUpdating flag onto an optional SwipeRefreshLayout. Construction
 * positions the spinner and syncs it once, and each start or finish callback re-reads the flag and
 * shows or hides the view. A null view makes every update a no-op.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener

/**
 * RemoteDataUpdatingIndicatorController takes care of controlling one
 * SwipeRefreshLayout to indicate the updating state from [RemoteDataUpdateCoordinator].
 */
class RemoteDataUpdatingIndicatorController(
    private val remoteDataLoadingIndicatorView: SwipeRefreshLayout?,
    context: Context,
    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
) : RemoteDataUpdateCoordinatorListener {

    init {
        val resources = context.resources
        val remoteDataLoadingIndicatorStartPosition =
            resources.getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position)
        // Passing one dimension as both start and end offset places the spinner at a single fixed
        // position, without scaling.
        remoteDataLoadingIndicatorView?.setProgressViewOffset(
            false,
            remoteDataLoadingIndicatorStartPosition,
            remoteDataLoadingIndicatorStartPosition
        )
        // Syncs with the coordinator's current state, since an update may already be running
        // before any callback arrives.
        updateIndicator()
    }

    override fun onFinishedUpdatingData() {
        updateIndicator()
    }

    override fun onStartedUpdatingData() {
        updateIndicator()
    }

    private fun updateIndicator() {
        val indicatorView = remoteDataLoadingIndicatorView ?: return
        if (remoteDataUpdateCoordinator.isUpdating) {
            indicatorView.visibility = View.VISIBLE
            indicatorView.isRefreshing = true
        } else {
            indicatorView.visibility = View.GONE
            indicatorView.isRefreshing = false
        }
    }
}
