/*
 * Hosts the book library inside a tab and ties its lifecycle to this fragment's view. The tab
 * identifiers are stored in the fragment arguments by create and resolved lazily into Tab values.
 * When the books module is present, a non-null library and at least one tab are needed for
 * onViewCreated to render the library into the inflated root, with a top bar whose Back clicks
 * trigger onBackPressed. onDestroyView tells the library its view is gone and clears
 * subscriptions, onDestroy disposes them for good, and tab visibility changes are passed on to the
 * library.
 */
package fi.selbenix.maggio.library.books

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.Tab
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.MFragmentBooksBinding
import io.reactivex.disposables.CompositeDisposable

class BooksContainerFragment: Fragment(), TabVisibility {

    companion object {
        private const val KEY_TABS = "tabs"

        /**
         * The list is copied into an ArrayList because Bundle.putStringArrayList only accepts
         * ArrayList.
         */
        fun create(tabs: List<String>): BooksContainerFragment {
            return BooksContainerFragment().apply {
                val bundle = Bundle()
                bundle.putStringArrayList(KEY_TABS, ArrayList(tabs))
                arguments = bundle
            }
        }
    }

    /**
     * Assigned in onCreateView; onViewCreated stops early if it is still null.
     */
    private var binding: MFragmentBooksBinding? = null

    /**
     * Identifiers that tabFromIdentifier maps to null are dropped, and missing arguments give an
     * empty list, which makes onViewCreated render nothing.
     */
    private val tabs: List<Tab> by lazy {
        arguments?.getStringArrayList(KEY_TABS)?.mapNotNull { tabFromIdentifier(it) } ?: emptyList()
    }

    private val bookLibraryController = Provider.bookLibraryController
    private val userProfile = Provider.static.userProfile
    /**
     * Holds the Back-click subscription for the current view.
     */
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        MFragmentBooksBinding.inflate(inflater, container, false).apply {
            binding = this
        }.root

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The library controller needs an Activity, so a non-Activity context skips the library
        // teardown.
        val context = this.context as? Activity ?: return

        // the book library's types exist only in an app built with the books module
        if (Dependencies.INSTANCE.hasBooks) bookLibraryController.get {
            it?.onDestroyView(context)
        }

        // clear rather than dispose keeps the bag usable, so a recreated view can add a new
        // subscription.
        disposeBag.clear()

        super.onDestroyView()
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (Dependencies.INSTANCE.hasBooks) bookLibraryController.get {
            it?.isLibraryVisible = isVisible
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = this.context as? Activity ?: return
        val binding = this.binding ?: return
        if (!Dependencies.INSTANCE.hasBooks) return

        // The controller hands back a library or null through this callback.
        bookLibraryController.get { bookLibrary ->
            if (bookLibrary == null || tabs.isEmpty()) return@get

            val actionBarProvider = BooksTopBarController(context, userProfile)
            // Only Back clicks are handled; other button clicks from the top bar are ignored here.
            actionBarProvider.onButtonClicked.filter { it is ActionBarProvider.ButtonClick.Back }.subscribeBy {
                context.onBackPressed()
            }.disposeIn(disposeBag)

            val detailView = userProfile.appConfig?.booksConfig?.detailView
            bookLibrary.showLibraryInView(
                activity = context,
                container = binding.root,
                fragmentManager = childFragmentManager,
                tabs = tabs,
                selectedTab = tabs.first(),
                libraryUiConfiguration = BookLibraryUiConfiguration(
                    useBackgroundCover = detailView?.showBlurredBackground,
                    defaultCoverSize = detailView?.let { config ->
                        val width = config.defaultCoverWidth?.toInt()
                        val height = config.defaultCoverHeight?.toInt()
                        // Only positive dimensions form a usable default cover size
                        if (width != null && height != null && width > 0 && height > 0) {
                            IntSize(width, height)
                        } else {
                            null
                        }
                    }
                ),
                actionBarProvider = actionBarProvider,
            )
        }
    }
}
