/*
 * Gives a consumer a shared flow on which bookmark taps are published.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks;

import kotlinx.coroutines.flow.SharedFlow;

public interface BookmarkTapSource {
  SharedFlow getBookmarkTappedFlow();
}
