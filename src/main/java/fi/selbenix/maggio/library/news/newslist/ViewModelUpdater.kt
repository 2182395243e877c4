/*
 * Turns news feed provider callbacks into ViewModel snapshots and pushes them to a weakly held
 * listener. Construction registers with the provider, passes on the update policy, then posts an
 * initial model built from any feed the provider already has. A private ViewState enum gates each
 * post, so that once content has been shown, loading or failure states no longer replace it.
 * onDestroy unregisters from the provider.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderImpl
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater.ViewState.VIEW_STATE_CONTENT_LOADED
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater.ViewState.VIEW_STATE_INITIAL_LOADING
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater.ViewState.VIEW_STATE_LOADING_FAILED
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import java.lang.ref.WeakReference

class ViewModelUpdater(
  private val newsFeedProvider: NewsFeedProviderImpl,
  listener: Listener,
  updateOnlyIfNoContent: Boolean,
  private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator
) : NewsFeedProviderImpl.NewsFeedUpdateListener {
  /**
   * Because the reference is weak, this updater does not keep the listener alive; once it is
   * collected, updates are dropped without error.
   */
  private val listener: WeakReference<Listener> = WeakReference(listener)
  private var viewState: ViewState = VIEW_STATE_INITIAL_LOADING

  fun onDestroy() {
    newsFeedProvider.removeListener(this)
  }

  private fun postInitialViewModel() {
    val newsFeed = newsFeedProvider.feed

    if (newsFeed != null) {
      postViewModelUpdate(VIEW_STATE_CONTENT_LOADED, newsFeed)
    } else {
      postViewModelUpdate(VIEW_STATE_INITIAL_LOADING, null)
    }
  }

  /**
   * Example: after a feed has been shown, a later null callback arrives as LOADING_FAILED and
   * returns here, so the grid keeps its old content.
   */
  private fun postViewModelUpdate(newState: ViewState, newsFeed: NewsFeed?) {
    // Once content is shown, only further content updates replace it.
    if (viewState == VIEW_STATE_CONTENT_LOADED && newState != VIEW_STATE_CONTENT_LOADED) {
      return
    }

    val viewModel =
        when (newState) {
          VIEW_STATE_INITIAL_LOADING -> {
            // The progress bar shows only when the coordinator is not updating; isUpdating true
            // gives a loading model with the bar hidden.
            ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating)
          }
          VIEW_STATE_LOADING_FAILED -> {
            ViewModel.newLoadingFailedViewModel()
          }
          VIEW_STATE_CONTENT_LOADED -> {
            ViewModel.newLoadedViewModel(newsFeed)
          }
        }
    // The state is stored even when no listener remains, so later gating still applies.
    viewState = newState
    listener.get()?.onViewModelUpdate(viewModel)
  }

  /**
   * A null feed from the provider counts as a failed load.
   */
  override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
    if (newsFeed != null) {
      postViewModelUpdate(VIEW_STATE_CONTENT_LOADED, newsFeed)
    } else {
      postViewModelUpdate(VIEW_STATE_LOADING_FAILED, null)
    }
  }

  init {
    // Registering before the other calls means any update the provider reports from this point on
    // reaches this updater.
    newsFeedProvider.addListener(this)
    newsFeedProvider.updateOnlyIfNoContent(updateOnlyIfNoContent)
    postInitialViewModel()
  }

  internal enum class ViewState {
    VIEW_STATE_INITIAL_LOADING,
    VIEW_STATE_LOADING_FAILED,
    VIEW_STATE_CONTENT_LOADED,
  }

  interface Listener {
    fun onViewModelUpdate(viewModel: ViewModel)
  }
}
