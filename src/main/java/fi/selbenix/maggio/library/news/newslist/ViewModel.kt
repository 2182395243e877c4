/*
 * Immutable snapshot of what the news list screen shows: which of the progress bar, the failure
 * view and the grid are visible, whether a refresh is running, and the feed to display. The
 * constructor is private, so the four companion factories are the only way to build one, and each
 * fixes a consistent set of flags.
 */
package fi.selbenix.maggio.library.news.newslist

import fi.selbenix.maggio.library.news.NewsFeed

class ViewModel private constructor(
  val isProgressBarVisible: Boolean,
  val isLoadingFailedViewVisible: Boolean,
  val isGridViewVisible: Boolean,
  val isRefreshing: Boolean,
  val newsFeed: NewsFeed?
) {

  companion object {
    /**
     * Only the progress bar flag comes from the caller; every other view stays hidden and no feed
     * is attached.
     */
    fun newLoadingViewModel(isProgressBarVisible: Boolean): ViewModel {
      return ViewModel(
          isProgressBarVisible = isProgressBarVisible,
          isLoadingFailedViewVisible = false,
          isGridViewVisible = false,
          isRefreshing = false,
          newsFeed = null)
    }

    fun newLoadingFailedViewModel(): ViewModel {
      return ViewModel(
          isProgressBarVisible = false,
          isLoadingFailedViewVisible = true,
          isGridViewVisible = false,
          isRefreshing = false,
          newsFeed = null)
    }

    fun newLoadedViewModel(newsFeed: NewsFeed?): ViewModel {
      return ViewModel(
          isProgressBarVisible = false,
          isLoadingFailedViewVisible = false,
          isGridViewVisible = true,
          isRefreshing = false,
          newsFeed = newsFeed)
    }

    /**
     * Differs from the loaded state only in isRefreshing, so the grid stays visible with its feed
     * while the refresh runs.
     */
    fun newRefreshingViewModel(newsFeed: NewsFeed?): ViewModel {
      return ViewModel(
          isProgressBarVisible = false,
          isLoadingFailedViewVisible = false,
          isGridViewVisible = true,
          isRefreshing = true,
          newsFeed = newsFeed)
    }
  }
}
