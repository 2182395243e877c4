/*
 * Shows one news feed page inside a pager and switches it between a news list and a purchase-flow
 * view. onCreate reads the page's configuration and position from the argument bundle, gets a feed
 * provider and subscribes to its updates; each non-null feed goes through updateViews, which
 * either presents the feed's asset through a PurchaseFlowViewPresenter or hands the feed to the
 * News3000ListController built in onViewCreated. Page selections from FrontSectionChangeNotifier
 * set isActiveForTheUser, which drives banner ad visibility and, through isActivePublisher, gates
 * impression beacon posting. Subscriptions tied to the view go into viewDisposeBag and are cleared
 * in onDestroyView; those tied to the fragment go into disposeBag and are disposed in onDestroy.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.ContainerVisibilityListener
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class News3000Fragment : Fragment(),
    ViewModelUpdater.Listener,
    TabConfigEquality,
    ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener,
    ContainerVisibilityListener,
    NewsFeedProviderImpl.NewsFeedUpdateListener {

    /**
     * Returns empty extras, so the default view model factory gets none of the extras the Fragment
     * would otherwise supply, such as its arguments.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    /**
     * Lazy so the bundle is first read after newInstance has set the arguments; a missing or
     * wrongly typed parcel throws through the !! instead of yielding a null configuration.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        val bundle = requireArguments()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable(NEWS_LIST_CONFIGURATION, NewsFeedClientConfiguration::class.java)!!
        } else {
            // Before API 33 the untyped getter is used, and the safe cast turns a parcel of
            // another type into null, which the !! then rejects.
            @Suppress("DEPRECATION")
            (bundle.getParcelable(NEWS_LIST_CONFIGURATION) as? NewsFeedClientConfiguration)!!
        }
    }

    /**
     * Pager index from the arguments, -1 when absent; compared with the notifier's selected page
     * to decide whether this page is active.
     */
    override var position: Int = 0
        private set

    private var groupId: String? = null

    private var section: String? = null

    private var isDynamicContent: Boolean = false

    private var newsFeedProvider: NewsFeedProviderImpl? = null

    private var newsListController: News3000ListController? = null

    /**
     * disposeBag lives as long as the fragment; viewDisposeBag is only cleared, so it can take new
     * subscriptions when the view is created again.
     */
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()

    private var isAuthSection: Boolean = false

    /**
     * Replays the latest active state to combineLatest in setUpImpressionBeacons, so a view
     * created later still sees the current value.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create<Boolean>()

    private var binding: MFragmentN3kListBinding? = null

    private var viewModelUpdater: ViewModelUpdater? = null

    private var isActiveForTheUser: Boolean = false

    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    /**
     * Last non-null feed shown, used by updateViews to tell whether the asset changed.
     */
    private var latestNewsFeed: NewsFeed? = null

    private val mediaUploadHelper: WebViewMediaUploadHelper = WebViewMediaUploadHelper(this)

    private val userProfile: UserProfile = Provider.static.userProfile

    private val frontSectionChangeNotifier: FrontSectionChangeNotifier = Provider.static.frontSectionChangeNotifier

    private val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator = Provider.static.remoteDataUpdateCoordinator

    /**
     * Read on every access because Provider.async can be null; callers then get null and skip ads
     * or feed setup.
     */
    private val adViewProviderRegistry: AdViewProviderRegistry?
        get() = Provider.async?.adViewProviderRegistry

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onContainerAppeared() {
        newsListController?.onContainerAppeared()
    }

    override fun onContainerDisappeared() {
        newsListController?.onContainerDisappeared()
    }

    /**
     * Registers the fragment as component callbacks on the context; onDetach unregisters it with
     * the same context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerComponentCallbacks(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()

        isAuthSection = feedConfiguration.sendAuthorizationHeader

        // Null when the async provider is not ready, in which case no updates arrive and
        // onActivityCreated builds no ViewModelUpdater.
        newsFeedProvider = newsFeedProviderFactory?.getNewsFeedProvider(feedConfiguration)

        position = args.getInt(POSITION, -1)
        groupId = args.getString(GROUP_ID, null)
        // A missing section becomes an empty string rather than null.
        section = args.getString(SECTION, "")
        isDynamicContent = args.getBoolean(IS_DYNAMIC_CONTENT, false)

        // For feeds that send an authorization header, every JWT emission restarts the feed
        // update; without an entitlements provider a single Optional(null) still triggers one
        // update.
        if (isAuthSection) {
            Provider.asyncOptionalSingle { entitlementsProvider }
                .toObservable()
                .flatMap {
                    it.value?.jwtObservable ?: Observable.just(Optional(null))
                }.subscribeBy {
                    startFeedUpdate()
                }.disposeIn(disposeBag)

            // The credentials flow is collected in the fragment's lifecycleScope, so it ends with
            // the fragment; only the Rx single sits in disposeBag.
            Provider.asyncOptionalSingle { oauth2LoginManager }
                .subscribeBy {
                    it.value?.credentialsDidChangeFlow
                        ?.onEach { startFeedUpdate() }
                        ?.launchIn(lifecycleScope)
                }
                .disposeIn(disposeBag)
        }

        // Paired with removeListener in onDestroy.
        newsFeedProvider?.addListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentN3kListBinding.inflate(inflater, container, false)
        // Kept in a field so updateViews can reach the views; cleared in onDestroyView so later
        // feed updates do nothing.
        this.binding = binding

        val context = requireContext()
        // Weak reference so the ad factory lambda does not keep the container alive.
        val containerRef = WeakReference(container)

        val provider = FrontSectionBannerAdViewProvider(
            context,
            { adProvider: String, adData: String ->
                containerRef.get()?.let {
                    // The container's pixel size is converted to dp; a container not yet laid out
                    // has width 0, so no ad view is requested and the lambda returns null.
                    val width = Helpers.convertPixelsToDp(context, it.width.toFloat()).toInt()
                    val height = Helpers.convertPixelsToDp(context, it.height.toFloat()).toInt()

                    if (width != 0) {
                        adViewProviderRegistry?.createAdView(adProvider, adData, width = width, height = height)
                    } else {
                        null
                    }
                }
            },
            FrontSectionBannerAdStorage(),
        )
        bannerAdViewProvider = provider
        // If the page was selected before this provider existed, onPageSelected could not reach
        // it, so ad visibility is applied here.
        if (isActiveForTheUser) {
            provider.adsAreVisible = true
        }

        frontSectionChangeNotifier.addListener(this)

        // Apply the current page selection to this fragment right away
        if (frontSectionChangeNotifier.currentPage == position) {
            onPageSelected(position)
        }

        return binding.root
    }

    /**
     * Returns without an updater when there is no feed provider; the current userVisibleHint is
     * passed as the initial visibility.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModelUpdater = ViewModelUpdater(
            newsFeedProvider ?: return,
            this,
            userVisibleHint,
            remoteDataUpdateCoordinator,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = requireActivity()
        val userProfile = userProfile
        val feedConfiguration = feedConfiguration
        val section = section
        val groupId = groupId
        // Scroll-state id, for example groupId "sports" at position 2 gives "sports-2", and a null
        // groupId gives "group-2".
        val groupScrollState = "${groupId ?: "group"}-$position"
        val contentView = view.findViewById<TouchInterceptorFrameLayout>(R.id.m_n3k_content_view)
        val controller = News3000ListController(
            activity = activity,
            userProfile = userProfile,
            feedConfiguration = feedConfiguration,
            section = section ?: "",
            contentView = contentView,
            feedUrl = newsFeedProvider?.url,
            feedProvider = newsFeedProvider,
            dynamicContent = isDynamicContent,
            bannerAdViewProvider = bannerAdViewProvider,
            scope = viewLifecycleOwner.lifecycleScope,
            id = groupScrollState,
            groupId = groupId,
            view = view,
        )

        // A user refresh starts a feed update only when runIfInternet allows it; otherwise its
        // last lambda stops the refresh indicator.
        controller.requestFeedRefreshObservable.subscribeBy {
            runIfInternet(context, run = { startFeedUpdate() }) {
                newsListController?.cancelRefreshing()
            }
        }.disposeIn(viewDisposeBag)

        newsListController = controller

        // Posted so viewDidAppear runs after the view is attached; the field is read again because
        // onDestroyView may have run in between.
        view.post {
            val newsListController = newsListController
            if (null != newsListController) {
                newsListController.viewDidAppear()
            } else {
                Log.warn("missed n3k viewDidAppear event")
            }
        }

        setUpImpressionBeacons(controller)
        controller.externalUrlOpenObservable.subscribeBy { url ->
            context?.let {
                CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
            }
        }.disposeIn(viewDisposeBag)
    }

    override fun onResume() {
        super.onResume()
        // Requests a fresh feed on every resume.
        startFeedUpdate()
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    override fun onDestroyView() {
        // The controller is notified before viewDisposeBag is cleared and the binding is dropped.
        newsListController?.onDestroyView()

        if (null != newsListController) {
            newsListController!!.viewDidDisappear()
        } else {
            Log.warn("missed n3k viewDidDisappear event")
        }
        viewDisposeBag.clear()

        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewModelUpdater?.onDestroy()
        frontSectionChangeNotifier.removeListener(this)

        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()

        // Disposed rather than cleared because the fragment does not subscribe again after this.
        disposeBag.dispose()
        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null
        super.onDestroy()
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    private fun setUpImpressionBeacons(controller: News3000ListController) {
        // Without a beacon poster no impression tracking is set up.
        val impressionBeaconPoster = newsFeedProviderFactory?.impressionBeaconPoster ?: return

        class CombinedValues(val isActive: Boolean, val indexes: Set<NewsListIndex>)

        // combineLatest waits until both sources have emitted, so no beacons are posted before the
        // first page selection.
        Observable.combineLatest(isActivePublisher, controller.visibleNewsIndexesObservable) { isActive: Boolean, indexes: Set<NewsListIndex> ->
            CombinedValues(isActive, indexes)
        }
            .filter {
                it.isActive
            }.map {
                // The scan state pairs the current visible set with the newly visible ones; for
                // example previous {1,2,3} and new {2,3,4} give the pair ({2,3,4}, {4}), so only
                // item 4 is posted. Filtered inactive emissions leave the state unchanged, so on
                // return only items missing from the last active set are posted.
                it.indexes
            }.scan(emptySet<NewsListIndex>() to emptySet<NewsListIndex>()) { (visibleIndexes, _), newIndexes: Set<NewsListIndex> ->
                // Keep the visible indexes, and those of them missing from the previous visible indexes
                newIndexes to (newIndexes - visibleIndexes)
            }.subscribeBy { (_, indexes) ->
                indexes.forEach { index ->
                    controller.positionedItemAtIndex(index).article?.articleItem?.articleInfo?.article?.impressionBeacons?.let {
                        impressionBeaconPoster.postToBeacons(it)
                    }
                }
            }.disposeIn(viewDisposeBag)
    }

    private fun updateViews(feed: NewsFeed, previousFeed: NewsFeed?) {
        val binding = binding ?: return
        val container = binding.mAlternateViewContainer
        val contentView = binding.mN3kContentView
        val scrollView = binding.mN3kContentScrollView
        feed.asset?.also {
            // Compares with the previous feed's asset to decide whether the shown presenter can be
            // kept.
            val sameAsset = feed.asset == previousFeed?.asset
            val contentVisible = container.visibility == View.VISIBLE
            val presenter = purchaseFlowViewPresenter
            // Same asset already shown: only its context is refreshed and the existing web view
            // stays.
            if (sameAsset && contentVisible && presenter != null) {
                presenter.updateContext()
                return
            }

            // The old presenter and its web view are removed before a new one is made for the
            // changed asset.
            purchaseFlowViewPresenter?.dispose(removeWebView = true)

            container.visibility = View.VISIBLE
            contentView.visibility = View.GONE
            scrollView.visibility = View.GONE

            Provider.purchaseFlowViewPresenterFactory.last {
                val viewPresenter = it?.presenterFromAsset(
                    assetName = feed.asset,
                    scope = viewLifecycleOwner.lifecycleScope,
                    containerView = container,
                    configuration = PurchaseFlowViewPresenter.Configuration(true, true),
                    mediaUploadHelper = mediaUploadHelper,
                )
                viewPresenter?.presentView()

                // The presenter is stored only from inside this callback, and stays null if the
                // factory or presenter is null.
                purchaseFlowViewPresenter = viewPresenter
            }

            // Pull-to-refresh is off while the asset view replaces the list.
            binding.mNewsListRefreshContainer.isEnabled = false
        } ?: run {
            purchaseFlowViewPresenter?.dispose(removeWebView = true)
            purchaseFlowViewPresenter = null
            container.removeAllViews()
            container.visibility = View.GONE
            contentView.visibility = View.VISIBLE
            scrollView.visibility = View.VISIBLE
            newsListController?.onFeedUpdated(feed)
            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    override fun onPageSelected(position: Int) {
        // State only flips on a real change; for example, at position 2 and active, selecting page
        // 3 makes it inactive and hides ads. The value is published either way.
        if (isActiveForTheUser && this.position != position) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && this.position == position) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }

        isActivePublisher.onNext(isActiveForTheUser)
    }

    // ViewModelUpdater

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        // A tab without a news feed URL never matches.
        return url != null && url == feedConfiguration.url
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Feeds that send an authorization header are refreshed whenever they become visible
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    override fun resetScroll() {
        newsListController?.scrollToTop()
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // Null feeds are ignored, keeping the views as they are.
        newsFeed ?: return

        // latestNewsFeed is updated only afterwards so updateViews still sees the previous feed.
        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    public companion object {

        /**
         * Bundle keys; SECTION and IS_DYNAMIC_CONTENT are public so other code can use the same
         * keys.
         */
        private const val NEWS_LIST_CONFIGURATION = "news_list_configuration"
        private const val POSITION = "position"
        private const val GROUP_ID = "group_id"
        public const val SECTION = "section"
        public const val IS_DYNAMIC_CONTENT = "is_dynamic_content"

        @JvmStatic
        public fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false,
        ): News3000Fragment {
            // Everything the fragment reads in onCreate and feedConfiguration is put into the
            // arguments, which survive fragment re-creation.
            val bundle = Bundle().apply {
                putInt(POSITION, position)
                putParcelable(NEWS_LIST_CONFIGURATION, newsFeedClientConfiguration)
                putString(GROUP_ID, groupId)
                putString(SECTION, section)
                putBoolean(IS_DYNAMIC_CONTENT, isDynamicContent)
            }
            return News3000Fragment().apply {
                this.arguments = bundle
            }
        }
    }
}
