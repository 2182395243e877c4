/*
 * Runs a news search screen made of a search field, an optional close button and a news list
 * controller. onCreate builds a SearchNewsInteractor from the fragment arguments and subscribes to
 * its results. onCreateView inflates and styles the views, and onViewCreated posts the creation of
 * the list controller so it runs after the view is attached. A submitted query puts the list in a
 * loading state and goes to the interactor; results come back through onSearchResult, which fills
 * the list and keeps the feed in the companion. A later instance can then redisplay the last query
 * and feed.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.CompositeDisposable

import java.net.URL

/**
 * ComponentCallbacks2 lets the fragment register itself on the context in onAttach; onDetach must
 * undo that registration.
 */
class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {

    companion object {

        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TAB_GROUP_NAME_KEY: String = "TAB_GROUP_NAME_KEY"
        private const val SHOW_CLOSE_BUTTON_KEY: String = "SHOW_CLOSE_BUTTON_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY: String = "TOOLBAR_TINT_COLOR_KEY"

        // Last search state, shared by all instances of the fragment
        private var currentQuery: String = ""
        private var currentFeed: NewsFeed? = null

        /**
         * The close-button flag and tint colour go into the bundle only when non-null, so a
         * missing flag later reads as false and the button stays hidden.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String, showCloseButton: Boolean? = null, toolbarTintColor: ColorGroup? = null): SearchNewsFragment {
            return SearchNewsFragment().also {
                val args = Bundle()
                args.putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
                args.putString(TAB_GROUP_NAME_KEY, tabGroupName)
                showCloseButton?.let { args.putBoolean(SHOW_CLOSE_BUTTON_KEY, it) }
                toolbarTintColor?.let { args.putParcelable(TOOLBAR_TINT_COLOR_KEY, it) }
                it.arguments = args
            }
        }
    }

    private val userProfile: UserProfile = Provider.static.userProfile
    private val remoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator
    /**
     * Holds the interactor subscription for the fragment's whole life and is cleared in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    /**
     * Holds subscriptions tied to the list controller's views and is cleared in onDestroyView.
     */
    private val viewDisposeBag = CompositeDisposable()
    private val localeContext = Provider.static.localeContext

    /**
     * Stays null until the posted configureListController runs, or for good if it returns early,
     * so every use is null-safe.
     */
    private var newsListViewController: News3000ListController? = null
    private var interactor: SearchNewsInteractor? = null
    private var searchView: SearchView? = null

    private var tabGroupConfig: TabGroupConfig? = null

    private var tabGroupId: String? = null

    /**
     * View models made through the default factory get no extras from this fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tabGroupConfigProvider = getTabGroupConfigProvider()
        // One argument serves twice: as the key for looking up the group config and, below, as
        // tabGroupId. Without a provider, tabGroupConfig stays null.
        tabGroupConfig = tabGroupConfigProvider?.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        val urlSearchTemplate = arguments?.getString(URL_SEARCH_TEMPLATE)
        // Without a search template no interactor exists, so submitted queries produce no results.
        urlSearchTemplate?.let {
            interactor = SearchNewsInteractor(it, tabGroupConfig?.searchFeedId)
            // The subscription is cleared only in onDestroy, so results that arrive while no view
            // exists still reach onSearchResult and update currentFeed.
            interactor?.contentAvailable?.subscribeBy { searchResult -> onSearchResult(searchResult) }?.disposeIn(disposeBag)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.m_fragment_search_news, container, false)
        val searchView = rootView.findViewById<SearchView>(R.id.m_search_news_search_view)
        val closeButton = rootView.findViewById<Button>(R.id.m_search_close_button)
        rootView.findViewById<View>(R.id.m_search_toolbar).setBackgroundColor(
                ColorGroup.defaultBackground.colorForCurrentTheme(context)
        )

        rootView.setBackgroundColor(
                ColorGroup.defaultBackground.colorForCurrentTheme(context)
        )

        // Passing false restores the saved text without submitting it, so no new search starts.
        searchView?.setQuery(currentQuery, false)
        this.searchView = configureSearchView(searchView!!)

        arguments?.let {
            // getBoolean gives false when the key is absent.
            val showCloseButton = it.getBoolean(SHOW_CLOSE_BUTTON_KEY)
            closeButton?.visibility = if (showCloseButton) View.VISIBLE else View.GONE
        }

        // API 33 and later use the typed getParcelable. Older versions cast the untyped value, and
        // a non-ColorGroup value becomes null and falls back to the default foreground.
        val toolbarTintColor = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            else it.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
        }

        if (toolbarTintColor != null && closeButton != null) {
            closeButton.setTextColor(
                    toolbarTintColor.colorForCurrentTheme(context)
            )
        } else {
            closeButton?.setTextColor(
                    ColorGroup.defaultForeground.colorForCurrentTheme(context)
            )
        }

        closeButton?.setOnClickListener {
            // Closing pops a fragment through the last fragment presenter, if there is one.
            Provider.fragmentPresenter.last { fp -> fp?.popFragment() }
        }
        closeButton?.text = localeContext.getString(R.string.ui_close_button)
        return rootView
    }

    private fun configureListController(rootView: View) {
        // If there is no activity, no news tab in the profile or no feed config, no list
        // controller is created and later controller calls do nothing.
        val activity = activity ?: return
        val userProfile = this.userProfile
        val tabConfig = userProfile.tabConfigurations?.firstOrNull { it.isNewsTab } ?: return
        val feedConfig = tabConfig.newsFeedConfig ?: return
        // The first non-null value wins. With searchFeedId null and a tab group argument of
        // "sports", feedId is "sports"; with no config and no argument it is "search".
        val feedId = tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"
        val newsListViewController = News3000ListController(
                activity,
                userProfile,
                feedConfig,
                "search",
                feedId,
                feedId,
                rootView,
                rootView.findViewById(R.id.m_n3k_content_view),
                null,
                null,
                false,
                tabGroupConfig?.name,
                false,
                ::openArticle,
                null,
                false,
                lifecycleScope
        ).also {
            // On a pull to refresh, the interactor repeats the search when online; offline, the
            // controller's refresh indicator is cancelled so it does not keep spinning.
            it.requestFeedRefreshObservable
                    .subscribeBy {
                        runIfInternet(context, run = {
                            interactor?.refresh()
                        }) {
                            this@SearchNewsFragment.newsListViewController?.cancelRefreshing()
                        }
                    }.disposeIn(viewDisposeBag)
        }

        this@SearchNewsFragment.newsListViewController = newsListViewController
        // Starts in the loaded state with no feed, so no loading indicator shows before a search.
        newsListViewController.setViewModel(ViewModel.newLoadedViewModel(null))

        // Earlier results are shown again only when a query is remembered.
        currentFeed?.let {
            if (currentQuery.isNotEmpty()) {
                newsListViewController.onFeedUpdated(it)
            }
        }

        newsListViewController.viewDidAppear()
        // The background stays in the inactive colour until onSearchResult finds items.
        setInactiveColor()

        newsListViewController.externalUrlOpenObservable
                .subscribeBy { openExternalUrl(it) }
                .disposeIn(viewDisposeBag)
    }

    private fun openArticle(newsArticle: NewsArticle) {
        // The loading model gets true only while no remote data update is in progress. The
        // completion callback returns the list to a loaded state with no feed.
        newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))
        Provider.newsArticleOpenerFactory.value?.newArticleOpener()
                ?.openRemoteArticle(
                        newsArticle,
                        NavigationSource.SectionFront("search")
                ) {
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                }
    }

    private fun openExternalUrl(url: URL) {
        context?.let { ctx ->
            CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), ctx)
        }
    }

    private fun configureSearchView(searchView: SearchView): SearchView {
        this.customizeSearchView(searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning true tells SearchView the submit is handled. clearFocus drops focus
                // from the field once the search is sent.
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel(!remoteDataUpdateCoordinator.isUpdating))
                interactor?.update(query)
                searchView.clearFocus()
                currentQuery = query
                return true
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Clearing the text empties the list and restores the inactive colour.
                // currentQuery and currentFeed keep their previous values.
                if (query.isEmpty()) {
                    newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    return true
                }

                currentQuery = query

                // Returning false leaves non-empty text changes to SearchView's default handling.
                return false
            }
        })
        return searchView
    }

    private fun customizeSearchView(searchView: SearchView) {
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    private fun getTabGroupConfigProvider(): TabGroupConfigProvider? {
        val async = Provider.async
        return async?.tabGroupConfigProvider
    }

    /**
     * Clearing disposeBag here ends the interactor subscription, so no results reach this instance
     * afterwards.
     */
    override fun onDestroy() {
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // With searchView null, onTabVisibilityChanged does nothing until a new view exists.
        searchView = null
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        // requireContext throws if no context is attached; before super.onDetach the context is
        // still present.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // This runs only when the tab becomes visible with an empty field and no saved query.
        // Setting isIconified to true and then false collapses the search view and expands it
        // again.
        if (visible && searchView?.query?.isEmpty() == true) {
            if (currentQuery.isEmpty()) {
                searchView?.isIconified = true
                searchView?.isIconified = false
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // post defers the controller setup to a later message on the view's queue, after
        // onViewCreated returns.
        view.post {
            configureListController(view)
        }
    }

    /**
     * Memory trim callbacks are received but ignored.
     */
    override fun onTrimMemory(level: Int) {}

    /**
     * A null feed takes the else branch: active colour and no toast. Only a non-null feed whose
     * item list is empty gives the inactive colour and the empty-results toast.
     */
    private fun onSearchResult(searchResult: SearchNewsInteractor.SearchResult) {
        val feed = searchResult.feed

        newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(feed))
        newsListViewController?.onFeedUpdated(feed)
        newsListViewController?.scrollToTop()

        if (feed != null && feed.items?.isEmpty() == true) {
            setInactiveColor()
            showEmptyResultsToast()
        } else {
            setActiveColor()
        }
        // Kept in the companion so configureListController can redisplay it in a new instance.
        currentFeed = feed
    }

    /**
     * Active means the theme's default background; inactive means the m_library_background
     * resource.
     */
    private fun setActiveColor() {
        val colorGroup = ColorGroup.defaultBackground
        newsListViewController?.setBackgroundColor(colorGroup.colorForCurrentTheme(context))
    }

    private fun setInactiveColor() {
        // Without a context the colour is left unchanged.
        context?.let {
            newsListViewController?.setBackgroundColor(ContextCompat.getColor(it, R.color.m_library_background))
        }
    }

    private fun showEmptyResultsToast() {
        val toastText = localeContext.getString(R.string.ui_news_search_empty_result)
        val toast = Toast.makeText(activity, toastText, Toast.LENGTH_LONG)
        // The toast is centred on screen and uses the long duration.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }
}
