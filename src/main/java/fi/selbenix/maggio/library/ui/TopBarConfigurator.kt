/*
 * Builds and wires the app's top bar from a TopBarConfig. setupTopBarInView finds the
 * m_tabbar_content view and runs two passes on it in order. First configureTopBar sets the title,
 * logo, visible tool buttons, colours, sizes and layout gravity. Then
 * configureTopBarButtonsActions attaches click handlers: default Settings, Notifications and
 * Search actions, which caller callbacks can replace. Both passes find tool buttons through
 * toolButtonsFromView, which is keyed by a fixed set of six string identifiers. The miniplayer is
 * inflated into the top bar through a shared binding cache only when the books library controller
 * reports it is set up; configureTopBar hides it, while manageMiniplayer binds it to playback
 * state.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import io.reactivex.Single
import io.reactivex.disposables.Disposable

/**
 * Configures top bar buttons' actions.
 *
 * @param bar The top bar view containing the buttons.
 * @param topBarConfig [TopBarConfig] used for the colors and search settings of the default actions.
 * @param callbacks Map of button IDs to their click actions, added to or replacing the default actions.
 * @param onBackButtonClick Optional callback for app logo, title and back button click.
 */
fun configureTopBarButtonsActions(
    bar: View,
    topBarConfig: TopBarConfig?,
    callbacks: Map<String, () -> Unit>,
    onBackButtonClick: (() -> Unit)? = null,
) {
    // The logo, the title and the back button all invoke the same onBackButtonClick. When that
    // callback is null, the listeners are still attached but do nothing on click.
    val topBarLogo = bar.findViewById<ImageView>(R.id.m_app_logo)
    val topBarTitle: TextView = bar.findViewById(R.id.m_appbar_title)

    bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener {
        onBackButtonClick?.invoke()
    }

    topBarLogo.setOnClickListener {
        onBackButtonClick?.invoke()
    }

    topBarTitle.setOnClickListener {
        onBackButtonClick?.invoke()
    }

    // The settings page toolbar colours fall back to the ColorGroup defaults when there is no
    // config or it has no settings section. The fragment is presented through the presenter passed
    // to Provider.fragmentPresenter.last, and nothing is presented when that presenter is null.
    val openSettingsBlock = {
        val settingsPageFragment = SettingsPageFragment.newInstance(
            showToolbar = true,
            toolBarColor = topBarConfig?.backgroundColor ?: ColorGroup.defaultBackground,
            toolBarTintColor = topBarConfig?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground,
        )

        Provider.fragmentPresenter.last { fragmentPresenter ->
            fragmentPresenter?.presentFragment(
                fragment = settingsPageFragment,
                tag = "Settings",
            )
        }
    }

    // Nothing happens when the navigation coordinator currently has no value.
    val showNotificationsBlock: () -> Unit = {
        Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
    }

    // The search toolbar tint falls back to the default foreground colour when there is no search
    // config.
    val searchArticlesBlock = {
        val searchBaseUrlTemplate = topBarConfig?.searchConfig?.searchBaseUrlTemplate ?: ""

        val searchFragment = SearchNewsFragment.create(
            urlSearchTemplate = searchBaseUrlTemplate,
            tabGroupName = "Search",
            showCloseButton = true,
            toolbarTintColor = topBarConfig?.searchConfig?.searchColorGroup ?: ColorGroup.defaultForeground,
        )

        Provider.fragmentPresenter.last { fragmentPresenter ->
            fragmentPresenter?.presentFragment(
                fragment = searchFragment,
                tag = "Search",
            )
        }
    }

    // The keys must match the identifiers used by toolButtonsFromView. A callbacks entry with the
    // same key replaces a default, and any other key is added. For example, callbacks {"Search" to
    // g, "Share" to f} keeps the Settings and Notifications defaults, maps Search to g, and adds
    // Share mapped to f.
    val buttonIdsToActions: MutableMap<String, () -> Unit> = mutableMapOf(
        "Settings" to openSettingsBlock,
        "Notifications" to showNotificationsBlock,
        "Search" to searchArticlesBlock,
    )

    callbacks.forEach { (buttonId, action) ->
        buttonIdsToActions[buttonId] = action
    }

    // Resolves to the private two-argument overload below, which binds the finished map to the
    // buttons.
    configureTopBarButtonsActions(bar, buttonIdsToActions)
}

private fun configureTopBarButtonsActions(
    topBarView: View,
    buttonIdsToActions: Map<String, () -> Unit>,
) {
    // Every button found in the view gets a listener, including buttons configureTopBar hid. The
    // action is looked up when the button is clicked, so an identifier with no entry, such as
    // Bookmark with no callback, makes a click do nothing.
    toolButtonsFromView(topBarView).forEach { (identifier, toolButton) ->
        toolButton.setOnClickListener {
            buttonIdsToActions[identifier]?.invoke()
        }
    }
}

/**
 * Adjusts the app logo in relation to [NavigationMode].
 * When in buttons navigation mode, the logo is left aligned with a predefined left margin.
 * Otherwise the logo is shown when a drawable is available, aligned according to [AppLogoPosition],
 * and hidden when there is none.
 *
 * @param context The context for accessing resources.
 * @param appLogoImageView The ImageView for the app logo.
 * @param appLogoProvider Provider for the logo drawable.
 * @param navigationMode Current navigation mode.
 * @param appLogoPosition the position of appLogo
 * @param pageScroller Optional scroller that scrolls the current page to top when the logo is clicked.
 */
fun adjustAppLogo(
    context: Context,
    appLogoImageView: ImageView?,
    appLogoProvider: AppLogoProvider,
    navigationMode: NavigationMode?,
    appLogoPosition: AppLogoPosition,
    pageScroller: LibraryPageScroller? = null,
) {
    // Buttons navigation mode takes precedence. Only the scale type and left margin change; the
    // drawable, visibility and click listener stay as they were. The cast requires the logo's
    // parent to be a LinearLayout.
    if (navigationMode == NavigationMode.WITH_BUTTONS && appLogoImageView != null) {
        val layoutParams = appLogoImageView.layoutParams as LinearLayout.LayoutParams
        appLogoImageView.scaleType = ImageView.ScaleType.FIT_START
        layoutParams.leftMargin = context.resources.getDimension(
            R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons,
        ).toInt()
    } else if (appLogoProvider.appLogoDrawable != null && appLogoImageView != null) {
        appLogoImageView.setImageDrawable(appLogoProvider.appLogoDrawable)
        appLogoImageView.visibility = View.VISIBLE
        // A click scrolls the current page to the top only when a pageScroller was passed.
        appLogoImageView.setOnClickListener {
            pageScroller?.scrollCurrentPageToTop()
        }
        val layoutParams = appLogoImageView.layoutParams as LinearLayout.LayoutParams
        // Any position other than LEFT, for example CENTER, uses the centred scale type and
        // margin.
        if (appLogoPosition == AppLogoPosition.LEFT) {
            appLogoImageView.scaleType = ImageView.ScaleType.FIT_START
            layoutParams.leftMargin = context.resources.getDimension(
                R.dimen.m_applogo_left_margin_when_aligned_to_the_left,
            ).toInt()
        } else {
            appLogoImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams.leftMargin = context.resources.getDimension(
                R.dimen.m_applogo_left_margin_when_aligned_to_the_center,
            ).toInt()
        }
        // The changed params are reassigned to the view so the new margin takes effect.
        appLogoImageView.layoutParams = layoutParams
    } else {
        // Hides the logo when there is no drawable; when the view itself is null, this safe call
        // does nothing.
        appLogoImageView?.visibility = View.GONE
    }
}

/**
 * For each mode, at most one of the left logo, the centred logo and the text title stays visible,
 * and Hidden hides all three.
 */
private fun configureTitle(context: Context, topBarView: ViewGroup, titleMode: TopBarTitleMode, topbarConfig: TopBarConfig?) {
    val topBarLogo = topBarView.findViewById<ImageView>(R.id.m_app_logo)
    val centeredTopBarLogo = topBarView.findViewById<ImageView>(R.id.m_centered_app_logo)
    val topBarTitle = topBarView.findViewById<TextView>(R.id.m_appbar_title)

    when (titleMode) {
        is TopBarTitleMode.Logo -> {
            // LEFT uses the logo inside the bar row. CENTER uses a separate logo whose layout
            // params must be FrameLayout params.
            val logoView = when (titleMode.logoPosition) {
                fi.selbenix.maggio.library.ui.config.AppLogoPosition.LEFT -> {
                    topBarLogo.visibility = View.VISIBLE
                    centeredTopBarLogo.visibility = View.GONE
                    topBarLogo
                }

                fi.selbenix.maggio.library.ui.config.AppLogoPosition.CENTER -> {
                    topBarLogo.visibility = View.GONE
                    centeredTopBarLogo.visibility = View.VISIBLE

                    centeredTopBarLogo.updateLayoutParams<FrameLayout.LayoutParams> {
                        // logoWidth is in dp and is converted with UIUtils. With no width
                        // configured, the logo wraps its drawable.
                        if (topbarConfig?.logoWidth != null) {
                            width = UIUtils.convertDpToPixels(centeredTopBarLogo.context, topbarConfig.logoWidth.toInt())
                        } else {
                            width = ViewGroup.LayoutParams.WRAP_CONTENT
                        }

                        // With a logo bar height configured, the logo fills its parent, whose
                        // height configureTopBar sets from that same value. Otherwise the logo's
                        // height is fixed at the centred max-height dimension.
                        height = if (topbarConfig?.logoBarHeight != null) {
                            ViewGroup.LayoutParams.MATCH_PARENT
                        } else {
                            context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                        }
                    }

                    centeredTopBarLogo
                }
            }
            // Both logo positions get the drawable meant for the top bar with buttons.
            val appLogoProvider = AppLogoProvider(topbarConfig)
            logoView.setImageDrawable(appLogoProvider.appLogoDrawableForTopBarWithButtons)

            topBarTitle.visibility = View.GONE
        }

        is TopBarTitleMode.Title -> {
            topBarLogo.visibility = View.GONE
            centeredTopBarLogo.visibility = View.GONE
            topBarTitle.visibility = View.VISIBLE
            topBarTitle.text = titleMode.title
            configureTitleView(topbarConfig, topBarTitle, topBarView)
        }

        // Shows the localized back label as plain title text, styled the same way as Title mode.
        TopBarTitleMode.Back -> {
            topBarLogo.visibility = View.GONE
            centeredTopBarLogo.visibility = View.GONE
            topBarTitle.visibility = View.VISIBLE
            topBarTitle.text = Provider.static.localeContext.getString(R.string.ui_back_button)
            configureTitleView(topbarConfig, topBarTitle, topBarView)
        }

        TopBarTitleMode.Hidden -> {
            topBarLogo.visibility = View.GONE
            centeredTopBarLogo.visibility = View.GONE
            topBarTitle.visibility = View.GONE
        }
    }
}

/**
 * With a title config, the font, the size in sp and the colour are all set. Without one, only the
 * colour is set, taken from backButtonColor and then the default foreground. The font and size are
 * left as the layout or an earlier call set them.
 */
private fun configureTitleView(topBarConfig: TopBarConfig?, topBarTitle: TextView, topBarView: ViewGroup) {
    topBarConfig?.titleConfig?.let { titleConfig ->
        topBarTitle.typeface = typeface(titleConfig.font)
        topBarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size.toFloat())
        val color = titleConfig.colorGroup.colorForCurrentTheme(topBarView.context)
        topBarTitle.setTextColor(color)
    } ?: run {
        val defaultTextColor = topBarConfig?.backButtonColor?.colorForCurrentTheme(topBarView.context)
            ?: ColorGroup.defaultForeground.colorForCurrentTheme(topBarView.context)
        topBarTitle.setTextColor(defaultTextColor)
    }
}

/**
 * Steps run in this order: back button, title, tool buttons, background, miniplayer hiding, then
 * bar height and button gravity. It is meant to run before click actions are attached.
 */
private fun configureTopBar(
    topBarView: ViewGroup,
    topBarConfig: TopBarConfig?,
    backButtonVisible: Boolean = false,
    shouldSetupTopBarButtons: Boolean = true,
    buttonIds: List<String>,
    toggleButtonState: Map<String, Boolean>,
    titleMode: TopBarTitleMode,
) {
    val context = topBarView.context

    val backButton = topBarView.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    // The tint is applied only when backButtonColor is configured; otherwise the button keeps its
    // current tint.
    backButton.isVisible = backButtonVisible

    topBarConfig?.backButtonColor?.let { buttonConfig ->
        val buttonColor = buttonConfig.colorForCurrentTheme(context)
        backButton.setTintColorFromInt(buttonColor)
    }

    configureTitle(context, topBarView, titleMode, topBarConfig)

    val buttonImagesProvider = TabBarButtonImagesProvider(topBarConfig)
    val spacing = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)

    // A button is shown and enabled only when setup is on and its identifier appears in buttonIds.
    // All other buttons are hidden and disabled. Duplicate IDs in the list have no extra effect,
    // since only contains is checked.
    toolButtonsFromView(topBarView).forEach { (identifier, toolButton) ->
        if (shouldSetupTopBarButtons && buttonIds.contains(identifier)) {
            toolButton.visibility = View.VISIBLE
            toolButton.isEnabled = true

            // Toggle buttons choose their image by state, and a missing state entry counts as off.
            // When the provider returns no drawable, the button keeps its existing image.
            if (TopBarButtonIds.isToggleButton(identifier)) {
                val selected = toggleButtonState[identifier] ?: false
                val drawable = buttonImagesProvider.drawableForToggleButtonId(
                    id = identifier,
                    isToggledOn = selected,
                    resources = context.resources,
                )
                drawable?.let { toolButton.setImageDrawable(it) }
            } else {
                val drawable = buttonImagesProvider.drawableForButtonId(identifier)
                drawable?.let { toolButton.setImageDrawable(it) }
            }

            // Without a topBarConfig, no tint, width or margin is applied. Bookmark's tint follows
            // the same toggle state used for its drawable, so a selected bookmark gets the
            // selected colour group.
            topBarConfig?.let { topbarTocConfig ->
                val colorInt = when (identifier) {
                    "Settings" -> topbarTocConfig.settingsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Search" -> topbarTocConfig.searchConfig?.searchColorGroup?.colorForCurrentTheme(context)
                    "Notifications" -> topbarTocConfig.notificationsConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Share" -> topbarTocConfig.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context)
                    "Bookmark" -> {
                        if (toggleButtonState[identifier] == true) {
                            topbarTocConfig.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(context)
                        } else {
                            topbarTocConfig.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context)
                        }
                    }
                    "Downloads" -> topbarTocConfig.downloadsConfig?.colorGroup?.colorForCurrentTheme(context)
                    else -> null
                }
                // colorInt is null for unknown identifiers or missing config sections, and is
                // passed on unchanged.
                toolButton.setTintColorFromInt(colorInt)

                // Width is overridden only when buttonWidth is set. The left margin is always
                // reassigned: buttonSpacing converted from dp if set, else the spacing dimension.
                // The cast requires a LinearLayout parent.
                topbarTocConfig.buttonWidth?.let { width ->
                    toolButton.layoutParams.width = UIUtils.convertDpToPixels(context, width.toInt())
                }

                (toolButton.layoutParams as LinearLayout.LayoutParams).leftMargin =
                    topbarTocConfig.buttonSpacing?.let { UIUtils.convertDpToPixels(context, it.toInt()) } ?: spacing
            }
        } else {
            toolButton.visibility = View.GONE
            toolButton.isEnabled = false
        }
    }

    // Only the light value of the background colour group is used.
    topBarConfig?.backgroundColor?.let { background ->
        topBarView.setBackgroundColor(background.light)
    }

    // When books are configured, this inflates the miniplayer if it is not cached yet and hides
    // it. An error, such as books not being set up or the container missing, is ignored, so the
    // bar still configures.
    miniplayerView(topBarView)
        .subscribeBy(
            onError = { /* unable to display miniplayer */ },
            onSuccess = { it.root.visibility = View.GONE },
        )

    // Both containers are looked up without null checks, so the layout must contain them.
    val topBarButtonContainer = topBarView.findViewById<View>(R.id.top_bar_button_container)
    val topBarContainer = topBarView.findViewById<View>(R.id.top_bar_content_container)

    // Only Logo mode uses the configured bar height and button alignment.
    val logoTitleMode = titleMode as? TopBarTitleMode.Logo

    if (logoTitleMode != null) {
        topBarConfig?.logoBarHeight?.let {
            // logoBarHeight is converted from dp to pixels; when it is absent, the height is left
            // unchanged.
            topBarContainer.layoutParams.height = UIUtils.convertDpToPixels(context, it)
        }

        // A missing alignment maps to Gravity.CENTER, which also centres the buttons horizontally,
        // unlike the explicit CENTER option, which only centres them vertically.
        val gravity = when (topBarConfig?.logoBarButtonAlignment) {
            TopBarButtonAlignment.TOP -> {
                Gravity.TOP
            }

            TopBarButtonAlignment.BOTTOM -> {
                Gravity.BOTTOM
            }

            TopBarButtonAlignment.CENTER -> {
                Gravity.CENTER_VERTICAL
            }

            null -> {
                Gravity.CENTER
            }
        }
        (topBarButtonContainer.layoutParams as FrameLayout.LayoutParams).gravity = gravity
    } else {
        // Resets the height so that a height set by an earlier Logo-mode configuration of the same
        // view does not persist.
        topBarContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        (topBarButtonContainer.layoutParams as FrameLayout.LayoutParams).gravity =
            Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
    }
}

/**
 * Emits the miniplayer binding, or an error when books are not configured or the container is
 * missing. The cache is keyed by container, so repeated calls reuse one binding. Inflating with
 * attachToParent true therefore adds the view to the container only once.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> {
    return BooksGateway.hasBookLibraryControllerSingle().map { isSetup ->
        if (!isSetup) throw Exception("Books is not configured")
        val container = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")
        BindingCache.INSTANCE.miniplayer.getOrPut(container) {
            BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(container.context), container, true)
        }
    }
}

/** Binds the top bar miniplayer to the audio player's playback state. */
fun manageMiniplayer(topBarView: ViewGroup): Disposable {
    // Each emitted binding gets a new MiniplayerController configured with the default miniplayer
    // settings.
    val miniplayerObservable = miniplayerView(topBarView)
        .map { binding ->
            MiniplayerController(binding).also { controller ->
                controller.applyConfiguration(defaultMiniplayerConfig())
            }
        }.toObservable()

    // Pairs the controller with every state from the library controller's audio player gateway, so
    // each state change reaches the same controller.
    val playbackObservable = miniplayerObservable.flatMap { controller ->
        Provider.bookLibraryController.single
            .toObservable()
            .flatMap { controllerWrapper ->
                controllerWrapper.component1()?.audioPlayerGateway?.state?.map { state ->
                    controller to state
                }
            }
    }

    // Errors end the updates silently. The caller owns the returned Disposable and must dispose it
    // to stop the updates.
    return playbackObservable.subscribeBy(
        onError = { /* Just ignore miniplayer */ },
        onNext = { (controller, state) -> controller.onPlaybackStateChanged(state) },
    )
}

/**
 * Default miniplayer layout places the progress bar at the top.
 */
fun defaultMiniplayerConfig(): MiniplayerController.Config {
    return MiniplayerController.Config(progressBarPosition = MiniplayerController.Config.ProgressBarPosition.TOP)
}

/**
 * Sets up and configures the TopBar in the presenting control.
 * @param view The view hosting the TopBar.
 * @param topBarConfig Configuration for the TopBar's appearance and behavior.
 * @param buttons List of button IDs for the TopBar.
 * @param toggleState Optional map of button IDs to toggle button state.
 * @param onBackButtonClick Optional callback for back button click.
 * @return The ViewGroup representing the configured TopBar.
 */
fun setupTopBarInView(
    view: View,
    topBarConfig: TopBarConfig?,
    buttons: List<String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<String, Boolean> = emptyMap(),
    callbacks: Map<String, () -> Unit> = emptyMap(),
    onBackButtonClick: (() -> Unit)? = null,
): ViewGroup {
    // The host view must contain m_tabbar_content, because both passes below work on that view.
    val topBarContainer = view.findViewById<ViewGroup>(R.id.m_tabbar_content)

    // The back button is visible exactly when a back click callback is given, which keeps it in
    // step with the listener set in the next call.
    configureTopBar(
        topBarContainer,
        topBarConfig,
        shouldSetupTopBarButtons = true,
        buttonIds = buttons,
        backButtonVisible = onBackButtonClick != null,
        toggleButtonState = toggleState,
        titleMode = titleMode,
    )

    configureTopBarButtonsActions(
        topBarContainer,
        topBarConfig,
        callbacks,
        onBackButtonClick,
    )

    return topBarContainer
}

/** Returns a map of button identifiers to the appbar buttons found in [view]. */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    // Buttons missing from the layout are left out, so loops over this map skip them instead of
    // failing.
    val identifiersToButtons = mutableMapOf<String, ImageButton>()

    topBarButtonForId(view, "Search")?.let {
        identifiersToButtons["Search"] = it
    }

    topBarButtonForId(view, "Notifications")?.let {
        identifiersToButtons["Notifications"] = it
    }

    topBarButtonForId(view, "Settings")?.let {
        identifiersToButtons["Settings"] = it
    }

    topBarButtonForId(view, "Share")?.let {
        identifiersToButtons["Share"] = it
    }

    topBarButtonForId(view, "Bookmark")?.let {
        identifiersToButtons["Bookmark"] = it
    }

    topBarButtonForId(view, "Downloads")?.let {
        identifiersToButtons["Downloads"] = it
    }

    return identifiersToButtons
}

/** Returns the supported [ImageButton] based on its button identifier. */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    // Unknown identifiers map to null, and the function returns null without a lookup. Known
    // identifiers still return null when the view does not contain that ID.
    val r = when (buttonId) {
        "Search" -> R.id.m_appbar_search_button
        "Notifications" -> R.id.m_appbar_notifications_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Downloads" -> R.id.m_appbar_downloads_button
        "Share" -> R.id.m_appbar_share_button
        "Settings" -> R.id.m_appbar_settings_button
        else -> null
    }

    if (r != null) return topBarView.findViewById(r)
    else return null
}
