/*
 * Builds the settings screen's view model from the user profile, the login state, the offline news
 * cache status and the device's free storage. createSettingsViewModel first tries to patch only
 * the news-download card of an existing model in place. If that isn't possible, it builds a fresh
 * list of cards by calling one builder per card, and each builder returns null when its card
 * should not appear. Button styling for most cards goes through buttonUiConfig, which prefers a
 * per-button entry in the settings display config and otherwise falls back to the app-wide UI
 * configuration. The outcome is wrapped either as Updated, carrying the changed indexes, or as
 * New.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.coroutines.withExecutorContext
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ColorStateListBuilder
import fi.selbenix.common.utils.richieSdkGitCommitHash
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.io.model.SettingsViewButton
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration
import fi.selbenix.maggio.library.io.model.SettingsViewGroup
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UiStringHelper
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Items are held in display order. The dynamic-update path casts items to MutableList and writes
 * into it, so the list must really be mutable, as the ArrayList built in createSettingsViewModel
 * is. A null backgroundColor means the screen background is not overridden.
 */
data class SettingsViewModel(
    val items: List<SettingsViewModelItem>,
    val backgroundColor: ColorGroup?,
    val uiDefaults: UiConfig,
)

/**
 * The result type is chosen like this. With a previous model containing a news progress card,
 * supportsDynamicUpdates true and a status of IsCaching, the result is Updated with that card's
 * index. With no previous model, or a status of Inactive, every card is rebuilt and New is
 * returned.
 */
suspend fun createSettingsViewModel(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    supportsDynamicUpdates: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSizeBytes: Long,
    settingsViewModel: SettingsViewModel?
): SettingsViewModelResult {
    // Prefer returning an Updated result, if incremental update is supported and possible
    updatedViewModelFromDynamicData(settingsViewModel, context, userProfile, localeContext, supportsDynamicUpdates, newsCacheStatus, newsCacheSizeBytes)?.let {
        // This returns the same view model instance, patched in place, so callers only need to
        // refresh the listed indexes.
        return it
    }

    // Otherwise, create and return a completely new view model
    val displayConfig = userProfile.settingsViewConfiguration?.displayConfig
    /**
     * These defaults are stored on the model as uiDefaults and also form the base that the data
     * storage toggle copies its per-toggle font and colour into.
     */
    val uiConfig = defaultUiConfig(context, displayConfig, userProfile.uiConfiguration)

    /**
     * An ArrayList is used on purpose, because a later dynamic update writes into this same list
     * through a MutableList cast.
     */
    val items = ArrayList<SettingsViewModelItem>()

    /**
     * The order of these calls is the on-screen order of the cards. A null from any builder simply
     * leaves its card out, and extraGroups can add zero or more cards at once.
     */
    purchasesItem(context, userProfile, localeContext)?.let { items.add(it) }
    signInOrOutItem(context, userProfile, loginStateProvider, localeContext)?.let { items.add(it) }
    downloadNewsItem(context, userProfile, localeContext, newsCacheStatus, newsCacheSizeBytes)?.let { items.add(it) }
    dataStorageToggleItem(context, userProfile, localeContext, uiConfig)?.let { items.add(it) }
    pushNotificationsItem(context, userProfile, localeContext)?.let { items.add(it) }
    displaySettingsItem(context, userProfile, localeContext)?.let { items.add(it) }
    privacyPolicyConsentItem(context, userProfile)?.let { items.add(it) }
    extraGroups(context, userProfile, loginStateProvider)?.let { items.addAll(it) }
    alphaBuildItem(context, localeContext, userProfile)?.let { items.add(it) }
    appVersionItem(context, localeContext)?.let { items.add(it) }

    /**
     * This is the same display config colours object that defaultUiConfig reads. A null here
     * yields no background override.
     */
    val backgroundColor = userProfile.settingsViewConfiguration?.displayConfig?.colors?.background
    val newViewModel = SettingsViewModel(items, backgroundColor, uiConfig)
    return SettingsViewModelResult.New(newViewModel)
}

/**
 * Returns null whenever a full rebuild is needed. Otherwise it replaces only the news-download
 * card inside originalViewModel's own list and returns that same model.
 */
private fun updatedViewModelFromDynamicData(
    originalViewModel: SettingsViewModel?,
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    supportsDynamicUpdates: Boolean,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSizeBytes: Long
): SettingsViewModelResult? {
    originalViewModel ?: return null

    // Ensure that dynamic updates are enabled and allowed
    if (!supportsDynamicUpdates || newsCacheStatus is SettingsNewsCache.CachingStatus.Inactive) {
        // Inactive swaps the progress card for start and delete buttons, which changes the card's
        // shape, so an in-place patch is not attempted.
        return null
    }

    // Find the item that contains the dynamic data. Currently, only the button group
    // with a `SettingsButtonProgress` type item may receive dynamic update.
    val dynamicItemIndex = originalViewModel.items.indexOfFirst {
        // Only the card produced by downloadNewsItem under IsCaching or IsCancelling has this
        // shape. The Inactive and IsDeleting layouts hold plain buttons instead. For example,
        // moving from Inactive to IsCaching finds no match and falls through to a rebuild.
        it is SettingsViewModelItem.ButtonGroup &&
            (it.items.firstOrNull() as? SettingsButtonProgress)?.cancelButton is SettingsButton.CancelNewsDownload
    }

    // No progress card exists yet, so the caller builds a New model instead.
    if (dynamicItemIndex < 0) {
        return null
    }

    (originalViewModel.items as MutableList<SettingsViewModelItem>).apply {
        // The card is rebuilt with the current status and size and put at the same index. If the
        // builder returns null because manual caching is no longer enabled, the old card stays
        // where it is.
        downloadNewsItem(context, userProfile, localeContext, newsCacheStatus, newsCacheSizeBytes)?.let {
            set(dynamicItemIndex, it)
        }
    }

    // The returned object is the original instance, and exactly one index is reported as changed.
    return SettingsViewModelResult.Updated(originalViewModel, listOf(dynamicItemIndex))
}

/**
 * buttonType is the key into the display config's buttons map, for example "store", "sign_in" or
 * "register".
 */
private fun buttonUiConfig(buttonType: String, context: Context, userProfile: UserProfile): ButtonUiConfig {
    val displayConfig = userProfile.settingsViewConfiguration?.displayConfig
    val buttonDisplayConfig = displayConfig?.buttons?.get(buttonType)

    // Prefer button-specific display config, if present
    buttonDisplayConfig?.let {
        // In the shown code buttonUiConfigFromDisplayConfig builds a config unconditionally, so
        // the fallback below is reached only when there is no entry for buttonType.
        buttonUiConfigFromDisplayConfig(context, it)?.let {
            return it
        }
    }

    return buttonUiConfigFromUiConfiguration(context, userProfile)
}

/**
 * Each field stays null when its source config is absent. toggleFont is left null here and is
 * filled only by per-toggle overrides in dataStorageToggleItem.
 */
private fun defaultUiConfig(
    context: Context,
    displayConfig: SettingsViewConfiguration.DisplayConfig?,
    uiConfiguration: UiConfiguration?
): UiConfig {
    return UiConfig(
        titleFont = displayConfig?.groupsTitleFont?.let { displayConfigFont ->
            UiConfig.Font(
                typeface(displayConfigFont.name),
                displayConfigFont.size
            )
        },
        titleColor = displayConfig?.colors?.groupsTitle?.colorForCurrentTheme(context),
        descriptionColor = displayConfig?.colors?.helpText?.colorForCurrentTheme(context),
        cardBackground = displayConfig?.colors?.let {
            // The border width is given as 2dp and converted to pixels. The 10f corner value is
            // passed as-is, without conversion.
            SettingsBackgroundConfig(
                10f,
                it.groupsBackground.colorForCurrentTheme(context),
                Helpers.convertDpToPixels(context, 2f),
                it.groupsBorder.colorForCurrentTheme(context)
            )
        },
        toggleFont = null,
        toggleSelectionColor = uiConfiguration?.colorsConfiguration?.colorAccent?.colorForCurrentTheme(context)
    )
}

/**
 * Appears only in alpha builds. It carries the two debug-info buttons, plus a development tools
 * button when the app config has a development screen config. All of them use the "store" button
 * styling.
 */
private fun alphaBuildItem(
    context: Context,
    localeContext: LocaleContext,
    userProfile: UserProfile
): SettingsViewModelItem.ButtonGroup? {
    if (!AlphaBuildSettings.INSTANCE.isAlphaBuild) {
        return null
    }

    val buttons = mutableListOf<SettingsButton>(
        SettingsButton.SendDebugInfo(
            localeContext.getString(R.string.ui_send_debug_info_button),
            buttonUiConfig("store", context, userProfile)
        ),
        SettingsButton.ShowDebugInfo(
            localeContext.getString(R.string.ui_show_debug_info_button),
            buttonUiConfig("store", context, userProfile)
        )
    )

    if (userProfile.appConfig?.settingsDevelopmentScreenConfig != null) {
        buttons.add(
            SettingsButton.OpenDevelopmentScreen(
                localeContext.getString(R.string.ui_development_tools),
                buttonUiConfig("store", context, userProfile)
            )
        )
    }

    return SettingsViewModelItem.ButtonGroup(
        localeContext.getString(R.string.ui_alpha_build_settings), buttons, null
    )
}

/**
 * If the package lookup fails, the error is logged and the whole version card is omitted instead
 * of showing a blank version.
 */
private fun appVersionItem(
    context: Context,
    localeContext: LocaleContext
): SettingsViewModelItem? {
    val versionName = try {
        val packageInfo = AndroidVersionUtils.packageInfo(context)
        packageInfo.versionName
    } catch (exception: PackageManager.NameNotFoundException) {
        Log.error(exception)
        return null
    }

    // The commit hash is wrapped in parentheses, or replaced by an empty string when it is null or
    // blank. For example, an empty commit gives "Version 1.2 " followed by the newline.
    val commit = richieSdkGitCommitHash().ifNotNullOrBlank()?.let {
        "($it)"
    } ?: ""

    // The underline starts one character before the title so that it also covers the preceding
    // newline. For example, with a 13-character title the span runs from length minus 14, which is
    // the "\n", to the end.
    val legalNoticesTitle = localeContext.getString(R.string.ui_legal_notices)

    // Prepare the version string that includes the "Legal notices" title.
    val versionString = SpannableString(
        "Version $versionName $commit" + "\n" + legalNoticesTitle
    )

    // Underline the "Legal notices" title
    versionString.setSpan(
        UnderlineSpan(),
        versionString.length - legalNoticesTitle.length - 1,
        versionString.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    return SettingsViewModelItem.AppVersion(versionString)
}

/**
 * Both app config flags must be true. A null appConfig makes this false.
 */
private fun showZoomAdjustToggle(userProfile: UserProfile): Boolean {
    return userProfile.appConfig?.isUserZoomAdjustEnabled == true
        && userProfile.appConfig?.isEditionsSdkEnabled == true
}

/**
 * The toggle is shown only when an SD card files directory exists. Free space for both locations
 * is measured on the filesystem executor, not on the caller's thread.
 */
private suspend fun dataStorageToggleItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    uiConfig: UiConfig
): SettingsViewModelItem.Toggle? {
    // Converts bytes to GiB using 1024³ and formats with two decimals. Locale.US keeps a dot as
    // the separator, so 5368709120 bytes becomes "5.00" in any locale.
    fun formattedFreeSpaceInGigabytes(file: File): String {
        val spaceDouble = file.freeSpace / 1024.0 / 1024.0 / 1024.0
        return String.format(Locale.US, "%.2f", spaceDouble)
    }

    // A null from the lambda, meaning no SD card, reaches the outer ?: return null and drops the
    // whole card.
    val sizeStrings = withExecutorContext(ExecutorPool.fsExecutor) {
        val sdCardFilesDir = StorageOption.sdCardFilesDir(context) ?: return@withExecutorContext null

        val internalSize = formattedFreeSpaceInGigabytes(context.filesDir)
        val sdCardSize = formattedFreeSpaceInGigabytes(sdCardFilesDir)

        Pair(internalSize, sdCardSize)
    } ?: return null

    // The selected index is the storage location enum's ordinal, so the two labels below must stay
    // in that enum's order: internal at 0, external at 1.
    return SettingsViewModelItem.Toggle(
        localeContext.getString(R.string.ui_data_storage_title),
        localeContext.getString(R.string.ui_data_storage_description, sizeStrings.first, sizeStrings.second),
        listOf(
            localeContext.getString(R.string.ui_data_storage_internal),
            localeContext.getString(R.string.ui_data_storage_external)
        ),
        userProfile.storageLocation.ordinal,
        ToggleType.STORAGE_SELECTION,
        userProfile.settingsViewConfiguration?.displayConfig?.toggles?.get("data_storage")?.run {
            // When a "data_storage" toggle entry exists, the shared defaults are copied with its
            // font and selection colour substituted. Without an entry, null is passed as this
            // toggle's config.
            uiConfig.copy(
                toggleFont = UiConfig.Font(typeface(this.font.name), this.font.size),
                toggleSelectionColor = this.selectionColor.colorForCurrentTheme(context)
            )
        }
    )
}

/**
 * Text colour is a single catch-all state, so disabled buttons keep the same colour. The corner
 * radius and stroke width come from dimension resources, and only the colours come from the
 * config.
 */
private fun buttonUiConfigFromDisplayConfig(
    context: Context,
    displayConfig: ButtonDisplayConfig
): ButtonUiConfig? {
    return ButtonUiConfig(
        UiConfig.Font(typeface(displayConfig.font.name), displayConfig.font.size),
        ColorStateListBuilder.build {
            this.addState(color = displayConfig.textColor.colorForCurrentTheme(context))
        },
        SettingsBackgroundConfig(
            context.resources.getDimension(R.dimen.m_button_corner_radius),
            displayConfig.backgroundColor.colorForCurrentTheme(context),
            context.resources.getDimension(R.dimen.m_button_stroke_width),
            displayConfig.borderColor.colorForCurrentTheme(context)
        ),
        isAllCaps = displayConfig.allCaps
    )
}

/**
 * This is the fallback styling used when no per-button display config applies. It is also used
 * directly by downloadNewsItem and, when a group has no display config, by extraGroups.
 */
private fun buttonUiConfigFromUiConfiguration(
    context: Context,
    userProfile: UserProfile
): ButtonUiConfig {
    val colorsConfiguration = userProfile.uiConfiguration.colorsConfiguration
    val uiConfiguration = userProfile.uiConfiguration

    val primaryButtonTextColor = colorsConfiguration.primaryButtonTextColor.colorForCurrentTheme(context)
    val primaryDisabledButtonTextColor = colorsConfiguration.primaryButtonDisabledTextColor.colorForCurrentTheme(context)
    val primaryButtonTintColor = colorsConfiguration.primaryButtonTintColor.colorForCurrentTheme(context)
    val primaryButtonBackgroundColor = colorsConfiguration.primaryButtonBackgroundColor.colorForCurrentTheme(context)

    // The text size isn't customizable, so the default button text size is used.
    val font = UiConfig.Font(Typeface.DEFAULT, TypedValue().also {
        // The dimension is read as a raw TypedValue, and complexToFloat returns the number in its
        // declared unit rather than converting it to pixels as getDimension would.
        context.resources.getValue(R.dimen.button_default_text_size, it, true)
    }.let {
        TypedValue.complexToFloat(it.data)
    })
    val textColor = ColorStateListBuilder.build {
        // The disabled entry must come before the stateless one, because a ColorStateList uses the
        // first entry whose states match, and an entry with no states matches everything.
        addState(-android.R.attr.state_enabled, primaryDisabledButtonTextColor)
        addState(color = primaryButtonTextColor)
    }
    // Style 0 gives an outlined button: a transparent fill with a stroke in the tint colour. Any
    // other style gives a filled button with a zero-width, transparent stroke.
    val backgroundConfig = if (uiConfiguration.getButtonStyle(false) == 0) {
        SettingsBackgroundConfig(
            context.resources.getDimension(R.dimen.m_button_corner_radius),
            Color.TRANSPARENT,
            context.resources.getDimension(R.dimen.m_button_stroke_width),
            primaryButtonTintColor
        )
    } else {
        SettingsBackgroundConfig(
            context.resources.getDimension(R.dimen.m_button_corner_radius),
            primaryButtonBackgroundColor,
            0F,
            Color.TRANSPARENT
        )
    }

    return ButtonUiConfig(font, textColor, backgroundConfig, false)
}

/**
 * Shown only when showZoomAdjustToggle passes. The card has no title and carries its text as the
 * description instead.
 */
private fun displaySettingsItem(context: Context, userProfile: UserProfile, localeContext: LocaleContext): SettingsViewModelItem.ButtonGroup? {
    if (!showZoomAdjustToggle(userProfile)) {
        return null
    }

    return SettingsViewModelItem.ButtonGroup(
        null,
        listOf(
            SettingsButton.DisplaySettings(
                localeContext.getString(R.string.ui_display_settings_button_title),
                buttonUiConfig("store", context, userProfile)
            )
        ),
        localeContext.getString(R.string.ui_display_settings_description)
    )
}

/**
 * Returns null unless manual caching is enabled in the app config. Each caching status maps to its
 * own button layout and description, and the cancel variant's shape is what the dynamic-update
 * lookup searches for.
 */
fun downloadNewsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext,
    newsCacheStatus: SettingsNewsCache.CachingStatus,
    newsCacheSizeBytes: Long
): SettingsViewModelItem.ButtonGroup? {
    val newsCacheConfig = userProfile.appConfig?.newsCacheConfig?.takeIf { newsCacheConfig ->
        newsCacheConfig.isManualCachingEnabled()
    } ?: return null

    // The byte count is converted to whole MiB with integer division, so 5500000 bytes shows as 5.
    val cachedSizeText = localeContext.getString(R.string.ui_news_download_cache_size, newsCacheSizeBytes / 1024 / 1024)

    // trimIndent strips the common indentation, producing the explanation, a blank line, then the
    // size text. Without an explanation, only the size text is used.
    val description = newsCacheConfig.manualCachingExplanation?.let {
        """
                $it

                $cachedSizeText
            """.trimIndent()
    } ?: cachedSizeText

    val title = localeContext.getString(R.string.ui_news_download_title)

    val items: List<SettingsButtonItem>
    // The when covers all four statuses. Under IsCancelling and IsDeleting the buttons are created
    // with false as the third argument, where Inactive and IsCaching pass true.
    when (newsCacheStatus) {
        is SettingsNewsCache.CachingStatus.Inactive -> {
            val startDownloadButton = SettingsButton.StartOfflineNewsDownload(
                localeContext.getString(R.string.ui_news_download_start_download),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                true
            )

            val deleteCacheButton = SettingsButton.DeleteNewsCache(
                localeContext.getString(R.string.ui_news_download_delete_cache),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                true
            )

            items = listOf(startDownloadButton, deleteCacheButton)
        }
        is SettingsNewsCache.CachingStatus.IsCaching -> {
            // The progress fraction becomes a rounded percentage, so 0.456 gives 45.6, which
            // rounds to 46.
            val progressPercent = (newsCacheStatus.progress * 100.0).roundToInt()

            val cancelButton = SettingsButton.CancelNewsDownload(
                localeContext.getString(R.string.ui_news_download_stop),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                true
            )

            // The single SettingsButtonProgress item is the shape that
            // updatedViewModelFromDynamicData matches to patch this card in place.
            items = listOf(
                SettingsButtonProgress(progressPercent, cancelButton)
            )
        }
        is SettingsNewsCache.CachingStatus.IsCancelling -> {
            val progressPercent = (newsCacheStatus.progress * 100.0).roundToInt()

            val cancelButton = SettingsButton.CancelNewsDownload(
                localeContext.getString(R.string.ui_news_download_stop),
                buttonUiConfigFromUiConfiguration(context, userProfile),
                false
            )

            items = listOf(
                SettingsButtonProgress(progressPercent, cancelButton)
            )
        }
        is SettingsNewsCache.CachingStatus.IsDeleting -> {
            items = listOf(
                SettingsButton.StartOfflineNewsDownload(
                    localeContext.getString(R.string.ui_news_download_start_download),
                    buttonUiConfigFromUiConfiguration(context, userProfile),
                    false
                ),
                SettingsButton.DeleteNewsCache(
                    localeContext.getString(R.string.ui_news_download_delete_cache),
                    buttonUiConfigFromUiConfiguration(context, userProfile),
                    false
                )
            )
        }
    }

    // While caching, only the size text is shown and the explanation is dropped. Cancelling and
    // deleting show a status message, and Inactive keeps the full description built above.
    val overrideDescription = when (newsCacheStatus) {
        is SettingsNewsCache.CachingStatus.IsCaching -> {
            cachedSizeText
        }
        is SettingsNewsCache.CachingStatus.IsCancelling -> {
            localeContext.getString(R.string.ui_news_download_stopping)
        }
        is SettingsNewsCache.CachingStatus.IsDeleting -> {
            localeContext.getString(R.string.ui_news_download_deleting)
        }
        is SettingsNewsCache.CachingStatus.Inactive -> {
            description
        }
    }

    return SettingsViewModelItem.ButtonGroup(
        title,
        items,
        overrideDescription
    )
}

/**
 * Shown only when in-app purchases are enabled for the profile.
 */
private fun purchasesItem(context: Context, userProfile: UserProfile, localeContext: LocaleContext): SettingsViewModelItem.ButtonGroup? {
    if (!userProfile.isIapEnabled) {
        return null
    }

    return SettingsViewModelItem.ButtonGroup(
        localeContext.getString(R.string.ui_purchases_card_title),
        listOf(
            SettingsButton.RestorePurchases(
                localeContext.getString(R.string.ui_restore_button_title),
                buttonUiConfig("store", context, userProfile)
            )
        ),
        null
    )
}

/**
 * A logged-in user gets their user name as the card title and a sign-out button. A missing
 * loginStateProvider is treated as logged out, giving sign-in plus register when a registration
 * URL is configured.
 */
private fun signInOrOutItem(
    context: Context,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?,
    localeContext: LocaleContext
): SettingsViewModelItem.ButtonGroup? {
    if (!userProfile.isUserLoginEnabled) {
        return null
    }

    if (loginStateProvider?.isUserLoggedIn == true) {
        return SettingsViewModelItem.ButtonGroup(
            loginStateProvider.userName,
            listOf(
                SettingsButton.SignOut(
                    localeContext.getString(R.string.ui_sign_out_button_title),
                    buttonUiConfig("sign_in", context, userProfile)
                )
            ),
            null
        )
    }

    val buttons = mutableListOf<SettingsButton>(
        SettingsButton.SignIn(
            localeContext.getString(R.string.ui_sign_in_button_title),
            buttonUiConfig("sign_in", context, userProfile)
        )
    )

    if (userProfile.appConfig?.registrationUrl != null) {
        buttons.add(
            SettingsButton.Register(
                localeContext.getString(R.string.ui_register_button_title),
                buttonUiConfig("register", context, userProfile)
            )
        )
    }

    val signInTitle = UiStringHelper.getSignInTitle(localeContext, userProfile)

    return SettingsViewModelItem.ButtonGroup(signInTitle, buttons, null)
}

/**
 * The card appears only if at least one push topic has a name.
 */
private fun pushNotificationsItem(
    context: Context,
    userProfile: UserProfile,
    localeContext: LocaleContext
): SettingsViewModelItem.ButtonGroup? {
    if (!hasUserVisibleTopics(userProfile.pushNotificationsConfiguration)) {
        return null
    }

    return SettingsViewModelItem.ButtonGroup(
        localeContext.getString(R.string.ui_push_notifications_title),
        listOf(
            SettingsButton.ManagePushNotifications(
                localeContext.getString(R.string.ui_manage_push_notifications),
                buttonUiConfig("push_notification_settings", context, userProfile)
            )
        ),
        null
    )
}

/**
 * The title and button text come straight from the consent UI config, and its absence omits the
 * card.
 */
private fun privacyPolicyConsentItem(
    context: Context,
    userProfile: UserProfile
): SettingsViewModelItem.ButtonGroup? {
    val consentUIConfig = userProfile.appConfig?.consentUIConfig ?: return null

    return SettingsViewModelItem.ButtonGroup(
        consentUIConfig.title,
        listOf(
            SettingsButton.ManagePrivacyPolicyConsent(
                consentUIConfig.changeButtonTitle,
                buttonUiConfig("privacy_policy_consent", context, userProfile)
            )
        ),
        null
    )
}

/**
 * Each configured group becomes a card. A button is skipped when it is loggedInOnly while a
 * provider reports logged out, when its required url, asset or urlTemplate is missing, or when its
 * type is UNKNOWN.
 */
private fun extraGroups(
    context: Context,
    userProfile: UserProfile,
    loginStateProvider: LoginStateProvider?
): List<SettingsViewModelItem.ButtonGroup>? {
    val groups: List<SettingsViewGroup> =
        userProfile.settingsViewConfiguration?.extraGroups ?:return null

    val allGroups = ArrayList<SettingsViewModelItem.ButtonGroup>()

    for (group in groups) {
        val buttons = group.buttons

        val allItems = ArrayList<SettingsButton>()
        for (button in buttons) {
            if (button.loggedInOnly
                && loginStateProvider != null
                && !loginStateProvider.isUserLoggedIn) {
                // Only show the button when the requirement is fulfilled.
                // It's always shown if there's no LoginStateProvider to query
                // for state.
                continue
            }

            val item = when (button.type) {
                SettingsViewButton.Type.EXTERNAL_URL -> {
                    // Group-level display config wins, with the app-wide fallback otherwise. The
                    // style is resolved before the url check, so a button skipped for lacking a
                    // url still builds its style.
                    val buttonConfig = group.buttonDisplayConfig?.let { displayConfig ->
                        buttonUiConfigFromDisplayConfig(context, displayConfig)
                    } ?: buttonUiConfigFromUiConfiguration(context, userProfile)

                    val url = button.url ?: continue
                    SettingsButton.ExternalUrl(button.title, buttonConfig, url = url)
                }
                SettingsViewButton.Type.HTML_ASSET -> {
                    val buttonConfig = group.buttonDisplayConfig?.let { displayConfig ->
                        buttonUiConfigFromDisplayConfig(context, displayConfig)
                    } ?: buttonUiConfigFromUiConfiguration(context, userProfile)

                    val asset = button.asset ?: continue
                    SettingsButton.Asset(button.title, buttonConfig, asset = asset)
                }
                SettingsViewButton.Type.DELETE_ACCOUNT -> {
                    val buttonConfig = group.buttonDisplayConfig?.let { displayConfig ->
                        buttonUiConfigFromDisplayConfig(context, displayConfig)
                    } ?: buttonUiConfigFromUiConfiguration(context, userProfile)

                    val urlTemplate = button.urlTemplate ?: continue
                    SettingsButton.DeleteAccount(button.title, buttonConfig, urlTemplate)
                }
                // Unknown types yield null, which the ?: continue below turns into a skipped
                // button.
                SettingsViewButton.Type.UNKNOWN -> null
            } ?: continue

            allItems.add(item)
        }
        allGroups.add(SettingsViewModelItem.ButtonGroup(group.title, allItems, null))
    }

    // Groups left without buttons are dropped, so the result can be an empty list rather than
    // null.
    return allGroups.filter {
        it.items.isNotEmpty()
    }
}

/**
 * Returns false when the configuration or its topic list is null, or when no topic has a name.
 */
private fun hasUserVisibleTopics(pnc: PushNotificationsConfiguration?): Boolean {
    return pnc?.topics?.any { topic -> topic.name != null } ?: false
}
