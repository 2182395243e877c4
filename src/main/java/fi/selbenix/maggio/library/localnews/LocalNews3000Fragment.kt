/*
 * Shows a local news tab as either a feed-picker editor or a news list for the feeds the user has
 * picked. onCreate resolves the tab group config from the fragment arguments, starts an article
 * HTTP server and builds an interactor that loads the feed. onCreateView builds the editor
 * presenter on the content container, and onViewCreated posts updateViews to choose between editor
 * and list. Loaded feeds come back through onUpdateContent, which records the selected tab configs
 * and hands the feed to the list controller on the UI thread. Editor visibility lives in the
 * companion object, so every instance in the process shares it.
 */
package fi.selbenix.maggio.library.localnews

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.content.ComponentCallbacks2

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.NewsFeedsUpdatedNotifier
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.Executors

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Acts as the editor's listener, the edit button's click listener, the interactor's listener and a
 * registered component callback.
 */
class LocalNews3000Fragment : Fragment(), LocalNewsEditorPresenter.Listener, View.OnClickListener, LocalNewsFeedInteractor.LocalNewsFeedInteractorListener, ComponentCallbacks2 {
    /**
     * Holds the list controller subscriptions made in showNews; it is cleared when the view is
     * destroyed so that a new view can subscribe again.
     */
    private val disposeBag = CompositeDisposable()
    private var rootView: View? = null

    private val uiConfiguration: UiConfiguration = Provider.static.userProfile.uiConfiguration
    private val localNewsFeedIdListManager: LocalNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    private val assetPackHolder: AssetPackProvider = Provider.static.assetPackProvider

    /**
     * Read through Provider.async on every access, so it is null while that is unavailable, and
     * the steps that depend on it are skipped.
     */
    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private val newsFeedsUpdatedNotifier: NewsFeedsUpdatedNotifier?
        get() = Provider.async?.newsFeedsUpdatedNotifier

    private val tabGroupConfigProvider: TabGroupConfigProvider?
        get() = Provider.async?.tabGroupConfigProvider

    private val assetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider

    private val localeContext: LocaleContext = Provider.static.localeContext

    private val userProfile: UserProfile = Provider.static.userProfile
    /**
     * Created and started in onCreate and stopped in onDestroy; onCreateView requires it to be
     * non-null.
     */
    private var httpServer: NewsArticleHttpServer? = null
    /**
     * Stays null until showNews builds it; showNews uses that null as its guard, and onDestroyView
     * resets it.
     */
    private var localNewsListViewController: News3000ListController? = null
    private var container: FrameLayout? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null

    private var interactor: LocalNewsFeedInteractor? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null

    // View models of this fragment are created without default extras
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    private fun disableEditButton() {
        editButton?.isEnabled = false
        editButton?.setTextColor(Color.LTGRAY)
    }

    /**
     * The accent color is applied only when one is configured and the button has a context;
     * otherwise the light gray from disableEditButton stays.
     */
    private fun enableEditButton() {
        editButton?.isEnabled = true
        val context = editButton?.context
        val color = uiConfiguration.colorsConfiguration.colorAccent
        if (color != null && context != null) {
            editButton?.setTextColor(color.colorForCurrentTheme(context))
        }
    }

    /**
     * Runs at the start of every updateViews so that the editor is torn down before the next
     * screen is chosen.
     */
    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    private fun showEditor() {
        disableEditButton()
        isEditorVisible = true
        // With no saved feed ids the editor opens on the empty-list screen instead of the normal
        // editor.
        val startScreen = if (localNewsFeedIdListManager.ids.isEmpty()) {
            Screen.EMPTY_IDS_LIST
        } else {
            Screen.EDITOR
        }
        localNewsEditorPresenter?.openEditorAt(startScreen)
    }

    /**
     * Does nothing beyond enabling the button once a controller exists. Otherwise it uses the
     * first tab configuration whose identifier is among the selected ids, and any missing piece
     * returns silently without a list.
     */
    private fun showNews() {
        enableEditButton()

        if (localNewsListViewController != null) return
        val activity = activity ?: return

        val selectedFeedIds = localNewsFeedIdListManager.ids
        val tabConfigs = userProfile.tabConfigurations ?: return
        val tabConfig = tabConfigs.find { selectedFeedIds.contains(it.identifier) } ?: return
        val newsFeedConfig = tabConfig.newsFeedConfig ?: return
        val rootView = rootView ?: return
        // A missing tab group name falls back to the id "local".
        val id: String = tabGroupId ?: "local"

        News3000ListController(
            activity = activity,
            userProfile = userProfile,
            feedConfiguration = newsFeedConfig,
            section = tabGroupConfig?.name.orEmpty(),
            groupId = tabGroupId,
            id = id,
            view = rootView,
            contentView = rootView.findViewById(R.id.m_n3k_content_view),
            feedUrl = null,
            bannerAdViewProvider = null,
            scope = this.lifecycleScope,
        ).apply {

            // A refresh requested from the list reloads through the interactor, whose result
            // arrives in onUpdateContent.
            requestFeedRefreshObservable.subscribeBy {
                interactor?.update()
            }.disposeIn(disposeBag)

            // Stored before the first update so that onUpdateContent can already reach it. The
            // refreshing model shows a loading state until the feed arrives.
            localNewsListViewController = this
            setViewModel(ViewModel.newRefreshingViewModel(null))
            viewDidAppear()
            interactor?.update()

            // External links open only while the fragment still has a context.
            externalUrlOpenObservable.subscribeBy { url ->
                this@LocalNews3000Fragment.context?.let { ctx ->
                    CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), ctx)
                }
            }.disposeIn(disposeBag)
        }
    }

    /**
     * The editor wins while isEditorVisible is set or no feed ids are saved. For example, closing
     * the editor with reloadNews true and two saved ids shows the list, then reloads, resets it to
     * refreshing and scrolls to the top.
     */
    private fun updateViews(refresh: Boolean = false) {
        removeEditor()

        when {
            isEditorVisible -> showEditor()
            localNewsFeedIdListManager.ids.isEmpty() -> showEditor()
            else -> showNews()
        }

        if (refresh) {
            interactor?.update()
            localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Registered here and unregistered in onDetach; requireContext is still valid there
        // because it runs before super.onDetach.
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        requireContext().unregisterComponentCallbacks(this)

        super.onDetach()
    }

    /**
     * Only the edit button uses this fragment as its click listener.
     */
    override fun onClick(view: View?) {
        showEditor()
    }

    /**
     * Clears the shared flag first, because otherwise updateViews would reopen the editor.
     */
    override fun onCloseButtonClicked(reloadNews: Boolean) {
        isEditorVisible = false
        updateViews(reloadNews)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The config is null when there are no arguments, no matching name or no async provider;
        // the interactor and editor are then never created.
        tabGroupConfig = tabGroupConfigProvider?.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        httpServer = NewsArticleHttpServer(
            assetsDir = { assetPackHolder.assetPack?.assetsDir },
            mraidFileProvider = newsFeedProviderFactory?.mraidFileProvider ?: { null },
            executor = Executors.newSingleThreadScheduledExecutor(),
            callbackExecutor = ExecutorPool.cpuExecutor,
        )
        httpServer?.start()
        tabGroupConfig?.let {
            interactor = LocalNewsFeedInteractor(it).apply { addListener(this@LocalNews3000Fragment) }
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        // The collection is bound to lifecycleScope, so each feeds-updated event reloads only
        // while the fragment lives.
        newsFeedsUpdatedNotifier
            ?.newsFeedsUpdated
            ?.onEach { interactor?.update() }
            ?.launchIn(lifecycleScope)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false).apply {
            this@LocalNews3000Fragment.container = mLocalNewsContent
            editButton = localNewsToolbar.mLocalNewsEditButton
            title = localNewsToolbar.mLocalNewsTitle
        }

        editButton?.setText(localeContext.getString(R.string.ui_local_news_edit_button))
        title?.text = tabGroupConfig?.name ?: ""
        editButton?.setOnClickListener(this)

        // The presenter needs the HTTP server from onCreate and the container just bound; the !!
        // throws if either is missing.
        tabGroupConfig?.let {
            localNewsEditorPresenter = LocalNewsEditorPresenter(
                tabGroupConfig = it,
                httpServer = httpServer!!,
                container = this.container!!,
                assetPackHtmlProvider = assetPackHtmlProvider,
            )
        } ?: Log.error("Tab group config not set")

        localNewsEditorPresenter?.setListener(this)
        rootView = binding.root
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with httpServer.start in onCreate.
        httpServer?.stop()

        if (localNewsListViewController != null) {
            localNewsListViewController?.viewDidDisappear()
        } else {
            Log.warn("missed n3k viewDidDisappear event - local")
        }
        disposeBag.clear()
    }

    /**
     * Drops the controller and every view reference so that the next onCreateView and updateViews
     * build fresh ones instead of hitting the showNews guard.
     */
    override fun onDestroyView() {
        localNewsListViewController?.viewDidDisappear()
        localNewsListViewController?.onDestroyView()
        localNewsListViewController = null
        disposeBag.clear()
        rootView = null
        container = null
        editButton = null
        title = null
        super.onDestroyView()
    }

    override fun onFailUpdatingContent(error: Exception) {
    }

    /**
     * Maps the tab group to the tab configs whose identifiers are among the selected ids, or to an
     * empty array when there are no tab configurations. The feed is then handed over on the UI
     * thread, because this callback may arrive on another thread.
     */
    override fun onUpdateContent(feed: NewsFeed) {
        tabGroupId?.let { tabGroupId ->
            CurrentTabListHolder.tabsConfiguration[tabGroupId] =
                localNewsFeedIdListManager.ids.let { ids ->
                    userProfile.tabConfigurations
                        ?.filter { config -> ids.contains(config.identifier) }
                        .orEmpty()
                        .toMutableList()
                        .toTypedArray()
                }
        }

        activity?.runOnUiThread { localNewsListViewController?.onFeedUpdated(feed) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting runs updateViews on the main thread after onViewCreated returns, once the view
        // hierarchy is in place.
        view.post {
            updateViews()
        }
    }

    override fun onTrimMemory(level: Int) {
    }

    companion object {
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Static, so it persists across fragment recreation and is shared by every instance.
         */
        private var isEditorVisible = false

        /**
         * Passes the tab group name through arguments; onCreate reads it both for the config
         * lookup and as tabGroupId.
         */
        fun create(tabGroupName: String): LocalNews3000Fragment {
            return LocalNews3000Fragment().apply {
                arguments = Bundle().apply {
                    putString(TAB_GROUP_NAME_KEY, tabGroupName)
                }
            }
        }
    }
}
