/*
 * Adapts a SettingsViewModel into RecyclerView rows: app version lines, toggle rows, and cards
 * holding groups of buttons. A refresh runs at construction, on every login state change, on each
 * later news caching status, and after a storage choice. Each refresh shows the busy view while
 * viewModel is still null and launches SettingsViewControllerRefreshClosure in coroutineScope.
 * Button group view types carry the button count, so each group holder is inflated with matching
 * button rows that onBindViewHolder then fills by index. Clicks go through onButtonClick to the
 * interactor, and the owner must call onDestroy to unregister the login listener.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.config.configureTextButtonStyle
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class SettingsViewController(
    internal val binding: MFragmentSettingsPageBinding,
    internal val context: Activity,
    internal val localeContext: LocaleContext,
    internal val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val coroutineScope: CoroutineScope,
    internal val settingsNewsCache: SettingsNewsCache?,
    internal val loginStateProvider: LoginStateProvider,
    private val interactor: SettingsPageInteractor,
) : RecyclerView.Adapter<SettingsItemHolder>() {
    /**
     * While null, getItemCount reports 0, onBindViewHolder only logs a warning, and refresh shows
     * the busy view instead of the list.
     */
    internal var viewModel: SettingsViewModel? = null
    /**
     * drop(1) skips the first value the flow emits, so only later caching statuses cause a
     * refresh. The init refresh handles the starting state. The collection lives as long as
     * coroutineScope and is null when there is no news cache.
     */
    private val newsCacheListener: Job? = settingsNewsCache?.cachingStatus?.let { cachingStatus ->
        cachingStatus.drop(1).onEach { status ->
            refresh(status = status)
        }.launchIn(coroutineScope)
    }
    /**
     * Reacts to any login status the same way, by rebuilding the page without a caching status.
     */
    private val loginStateListener = object : LoginStateProvider.Listener {
        override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
            refresh()
        }
    }

    /**
     * Runs after the property initializers above, so loginStateListener and newsCacheListener
     * already exist when the first refresh and the registration happen.
     */
    init {
        refresh()
        loginStateProvider.addLoginStateListener(loginStateListener)
    }

    override fun onBindViewHolder(holder: SettingsItemHolder, position: Int) {
        val viewModel = viewModel ?: run {
            Log.warn { "No view model available" }
            return
        }

        // getOrNull guards against a position that no longer exists in the current items list.
        val item = viewModel.items.getOrNull(position) ?: run {
            Log.warn { "No view model item found for position: $position, view model: $viewModel" }
            return
        }

        val uiDefaults = viewModel.uiDefaults

        when (item) {
            is SettingsViewModelItem.AppVersion -> {
                holder.itemView.background = null
                // The cast holds because getItemViewType maps AppVersion items to the APP_VERSION
                // type, which onCreateViewHolder turns into this holder.
                val versionHolder = holder as SettingsItemHolder.AppVersion
                versionHolder.binding.appVersionTextView.text = item.text
                versionHolder.binding.appVersionTextView.setOnClickListener {
                    onButtonClick(item.button)
                }
            }
            is SettingsViewModelItem.ButtonGroup -> {
                // The card background is only replaced when defaults provide one; otherwise the
                // inflated layout's background stays.
                uiDefaults.cardBackground?.let { holder.itemView.background = backgroundDrawable(it) }

                val buttonGroupHolder = holder as SettingsItemHolder.ButtonGroup

                item.title?.let { title ->
                    buttonGroupHolder.binding.extraSettingsTitle.text = title
                    buttonGroupHolder.binding.extraSettingsTitle.visibility = View.VISIBLE
                    // An item's own uiConfig replaces the defaults as a whole rather than field by
                    // field. If the item config has a null titleFont, the default font is not
                    // applied.
                    val uiConfig = item.uiConfig ?: uiDefaults

                    uiConfig.titleFont?.let {
                        buttonGroupHolder.binding.extraSettingsTitle.typeface = it.typeface
                        buttonGroupHolder.binding.extraSettingsTitle.setTextSize(
                            TypedValue.COMPLEX_UNIT_SP,
                            it.size
                        )
                    }

                    uiConfig.titleColor?.let {
                        buttonGroupHolder.binding.extraSettingsTitle.setTextColor(it.toInt())
                    }
                }

                // Indexing is safe because this holder was created for a view type encoding
                // exactly item.items.count() buttons.
                item.items.forEachIndexed { index, button ->
                    val buttonHolder = buttonGroupHolder.items[index]

                    when (button) {
                        is SettingsButton -> {
                            // Puts the row back into its normal button state and clears the cancel
                            // listener, since this recycled row may last have shown a download in
                            // progress.
                            buttonHolder.button.text = button.title
                            buttonHolder.button.setOnClickListener { onButtonClick(button) }
                            buttonHolder.button.isEnabled = button.isEnabled

                            button.uiConfig?.let { configureSettingsButtonStyle(buttonHolder.button, it) }

                            buttonHolder.button.visibility = View.VISIBLE
                            buttonHolder.progressContainer.visibility = View.GONE
                            buttonHolder.cancelButton.setOnClickListener(null)
                        }
                        is SettingsButtonProgress -> {
                            // The progress state hides the button and shows the progress bar with
                            // a cancel button whose click goes through the same onButtonClick
                            // path.
                            buttonHolder.button.visibility = View.GONE
                            buttonHolder.progressContainer.visibility = View.VISIBLE

                            buttonHolder.progressBar.progress = button.progress

                            buttonHolder.cancelButton.text = button.cancelButton.title
                            buttonHolder.cancelButton.setOnClickListener {
                                onButtonClick(button.cancelButton)
                            }
                            button.cancelButton.uiConfig?.let { configureTextButtonStyle(buttonHolder.cancelButton, it) }
                            buttonHolder.cancelButton.isEnabled = button.cancelButton.isEnabled
                        }
                    }
                }

                // The description view is explicitly hidden when absent so a recycled card does
                // not keep an earlier group's text.
                item.description?.let { description ->
                    buttonGroupHolder.binding.settingsItemGroupDescription.text = description
                    buttonGroupHolder.binding.settingsItemGroupDescription.visibility = View.VISIBLE
                } ?: run {
                    buttonGroupHolder.binding.settingsItemGroupDescription.visibility = View.GONE
                }
            }
            is SettingsViewModelItem.Toggle -> {
                uiDefaults.cardBackground?.let { holder.itemView.background = backgroundDrawable(it) }

                val toggleHolder = holder as SettingsItemHolder.Toggle
                toggleHolder.binding.settingsItemToggleDescription.text = item.description
                toggleHolder.binding.settingsItemToggleToggle.setToggleButtons(item.toggleStrings)
                // The listener captures this item's toggleType. STORAGE_SELECTION is the only
                // type, and it routes the chosen index to onStorageSelection.
                toggleHolder.binding.settingsItemToggleToggle.setSelectionListener { selectedIndex ->
                    when (item.toggleType) {
                        ToggleType.STORAGE_SELECTION -> {
                            onStorageSelection(selectedIndex)
                        }
                    }
                }
                toggleHolder.binding.settingsItemToggleToggle.setSelected(item.selectedIndex)

                toggleHolder.binding.settingsItemToggleTitle.text = item.title

                // Toggle titles are styled only from uiDefaults. The item's uiConfig affects just
                // the toggle control's font and selection color.
                uiDefaults.titleFont?.let {
                    toggleHolder.binding.settingsItemToggleTitle.typeface = it.typeface
                    toggleHolder.binding.settingsItemToggleTitle.setTextSize(
                        TypedValue.COMPLEX_UNIT_SP,
                        it.size
                    )
                }
                uiDefaults.titleColor?.let { toggleHolder.binding.settingsItemToggleTitle.setTextColor(it.toInt()) }

                item.uiConfig?.also { uiConfig ->
                    uiConfig.toggleFont?.let { font ->
                        toggleHolder.binding.settingsItemToggleToggle.setTypeFace(
                            font.typeface,
                            font.size
                        )
                    }
                    uiConfig.toggleSelectionColor?.let { toggleSelectionColor ->
                        toggleHolder.binding.settingsItemToggleToggle.setSelectedIndicatorColor(
                            toggleSelectionColor.toInt()
                        )
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsItemHolder {
        // A viewType outside the enum range, such as -1 or a button group code, yields null and
        // falls to the else branch.
        return when (SettingsItemType.values().getOrNull(viewType)) {
            SettingsItemType.APP_VERSION -> {
                val binding = SettingsItemAppVersionBinding.inflate(inflater, parent, false)
                SettingsItemHolder.AppVersion(binding)
            }
            SettingsItemType.TOGGLE -> {
                val binding = SettingsItemToggleBinding.inflate(inflater, parent, false)
                SettingsItemHolder.Toggle(binding)
            }
            else -> {
                // Button group view types encode the number of buttons above the BUTTON_GROUP ordinal
                if (viewType > SettingsItemType.BUTTON_GROUP.ordinal) {
                    val binding = MViewExtraSettingsCardBinding.inflate(inflater, parent, false)

                    // For example, if BUTTON_GROUP has ordinal k and a group holds 3 buttons,
                    // getItemViewType returns k + 3, and this gives 3 button rows.
                    val buttonCount = viewType - SettingsItemType.BUTTON_GROUP.ordinal
                    val buttonBindings = mutableListOf<SettingsItemButtonBinding>()

                    repeat(buttonCount) {
                        val buttonBinding = SettingsItemButtonBinding.inflate(
                            inflater,
                            binding.extraSettingsButtonContainer,
                            false
                        )
                        buttonBindings.add(buttonBinding)
                        // Inflating with attachToRoot false and then adding the root keeps each
                        // binding's list order equal to the container's child order.
                        binding.extraSettingsButtonContainer.addView(buttonBinding.root)
                    }

                    SettingsItemHolder.ButtonGroup(binding, buttonBindings)
                } else {
                    // Throws IllegalStateException for -1, which getItemViewType returns when
                    // there is no view model, and for a group code with zero buttons.
                    error("unknown item type or no buttons in group: $viewType")
                }
            }
        }
    }

    override fun getItemCount(): Int = viewModel?.items?.size ?: 0

    override fun getItemViewType(position: Int): Int {
        // Returns -1 only when there is no view model. An out-of-range position on a present list
        // throws from get.
        val item = this.viewModel?.items?.get(position) ?: return -1

        return if (item is SettingsViewModelItem.ButtonGroup) {
            // Adding the button count makes groups of different sizes separate view types, so
            // RecyclerView never reuses a holder with the wrong number of button rows.
            item.itemType.ordinal + item.items.count()
        } else {
            item.itemType.ordinal
        }
    }

    /**
     * Builds a new rounded, bordered drawable from the config's fill color, stroke width and
     * stroke color on every call.
     */
    private fun backgroundDrawable(backgroundConfig: SettingsBackgroundConfig): Drawable {
        return RoundBorderBackgroundDrawableKt.createRoundBorderBackground(
            10f,
            backgroundConfig.color,
            backgroundConfig.strokeWidth,
            backgroundConfig.strokeColor
        )
    }

    /**
     * Each button subtype maps to exactly one interactor call. Only ExternalUrl passes the
     * activity context, and only DeleteAccount passes the user profile and the button's URL
     * template.
     */
    private fun onButtonClick(button: SettingsButton) {
        when (button) {
            is SettingsButton.Asset -> interactor.openAsset(asset = button.asset)
            is SettingsButton.ExternalUrl -> interactor.openExternalUrl(
                url = button.url,
                context = context
            )
            is SettingsButton.Register -> interactor.register()
            is SettingsButton.SignIn -> interactor.doSignIn()
            is SettingsButton.SignOut -> interactor.doSignOut()
            is SettingsButton.ShowDebugInfo -> interactor.doShowDebugInfo()
            is SettingsButton.SendDebugInfo -> interactor.doSendDebugInfo()
            is SettingsButton.StartOfflineNewsDownload -> interactor.startOfflineNewsDownload()
            is SettingsButton.CancelNewsDownload -> interactor.cancelNewsDownload()
            is SettingsButton.DeleteNewsCache -> interactor.deleteNewsCache()
            is SettingsButton.DisplaySettings -> interactor.openDisplaySettings()
            is SettingsButton.ManagePrivacyPolicyConsent -> interactor.doShowPrivacyPolicy()
            is SettingsButton.ManagePushNotifications -> interactor.doShowPushNotificationSettings()
            is SettingsButton.AppVersion -> interactor.openLegalInformationActivity()
            is SettingsButton.DeleteAccount -> interactor.doDeleteAccount(
                userProfile =  userProfile,
                urlTemplate = button.urlTemplate,
            )
            is SettingsButton.RestorePurchases -> interactor.doRestorePurchases()
            is SettingsButton.OpenDevelopmentScreen -> interactor.openSettingsDevelopmentScreen()
        }.let { unit -> /* assert now forces us to handle all cases */ }
    }

    /**
     * Index 0 selects internal storage and 1 external; any other index does nothing. The page
     * refreshes in the interactor's completion callback so the toggle reflects the stored
     * location.
     */
    internal fun onStorageSelection(selectedIndex: Int) {
        when (selectedIndex) {
            0 -> interactor.setStorageLocation(
                userProfile = userProfile,
                storageLocation = StorageOption.INTERNAL,
            ) {
                refresh()
            }
            1 -> interactor.setStorageLocation(
                userProfile = userProfile,
                storageLocation = StorageOption.EXTERNAL,
            ) {
                refresh()
            }
        }
    }

    /**
     * The busy view is shown only before the first view model exists. Later refreshes keep the
     * current list visible while the closure runs.
     */
    private fun refresh(status: SettingsNewsCache.CachingStatus? = null) {
        if (viewModel == null) {
            binding.settingsBusyView.visibility = View.VISIBLE
            binding.settingsRecyclerView.visibility = View.GONE
        }
        // The closure gets this controller and the optional caching status; status is null for
        // refreshes from init, login changes and storage selection.
        coroutineScope.launchWithOuterScope(SettingsViewControllerRefreshClosure(status, this))
    }

    /**
     * This unregisters only the login listener. The news cache collection is tied to
     * coroutineScope and is not cancelled here.
     */
    fun onDestroy() {
        loginStateProvider.removeLoginStateListener(loginStateListener)
    }

    /**
     * Maps a ButtonUiConfig onto the shared button styling helper, turning its background config
     * into a freshly built drawable.
     */
    fun configureSettingsButtonStyle(button: Button, buttonUiConfig: ButtonUiConfig) {
        configureButtonStyle(
            button = button,
            typeface = buttonUiConfig.font.typeface,
            textSizeSp = buttonUiConfig.font.size,
            textColor = buttonUiConfig.textColor,
            background = backgroundDrawable(buttonUiConfig.background),
            allCaps = buttonUiConfig.isAllCaps,
        )
    }
}
