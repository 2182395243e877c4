/*
 * Supplies the colors and typefaces that the book library UI's data binding asks for, all taken
 * from the user's app configuration. Each configured value is read through a getter on every
 * access, so nothing is cached and a changed profile config shows up on the next read. Colors come
 * from booksConfig and miniplayerConfig, and fonts come from booksConfig.fonts through
 * optionalTypeface. Many properties are chained to primaryColor, primaryDarkColor, accentColor or
 * playerMainTintColor, so one config field can color several screens. The remaining properties are
 * fixed constants that ignore the configuration.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.optionalTypeface

/**
 * Implements both the Colors and Fonts provider interfaces in one object; context is used only to
 * resolve theme-dependent colors through colorForCurrentTheme, and userProfile is the single
 * source of every configured value.
 */
class BooksResourceProvider(
    private val context: Context,
    private val userProfile: UserProfile,
) : DataBindingValueProvider.Colors, DataBindingValueProvider.Fonts {

    /**
     * A getter rather than a stored field, so appConfig is looked up again on each read; when
     * appConfig or its booksConfig is null this yields null, and every color and font derived from
     * it then yields null too.
     */
    private val booksConfig
        get() = userProfile.appConfig?.booksConfig

    /**
     * Null whenever booksConfig is null; the font getters below then pass null into
     * optionalTypeface.
     */
    private val booksFonts
        get() = booksConfig?.fonts

    /**
     * Read fresh on each access like booksConfig; feeds the miniplayer colors and the
     * table-of-contents progress bar colors.
     */
    private val miniplayerConfig
        get() = userProfile.appConfig?.miniplayerConfig

    /**
     * Uses tintColor as stored, without colorForCurrentTheme, unlike primaryColor;
     * musicItemCaretColor reads this value too.
     */
    override val accentColor: Int?
        get() = booksConfig?.tintColor

    /**
     * Follows primaryColor, so action bar buttons share the configured background color for the
     * current theme.
     */
    override val actionBarButtonTintColor: Int?
        get() = primaryColor

    /**
     * Constant null values like this one do not follow the configuration; to make one
     * configurable, turn it into a getter that reads booksConfig or booksFonts as the others do.
     */
    override val actionBarLabelButtonColor: Int? = null
    override val actionBarLabelButtonFont: Typeface? = null
    override val actionBarTitleFont: Typeface? = null
    override val alertMessageFont: Typeface? = null
    override val backgroundBorderColor: Int? = null
    /**
     * The secondary font is also used for the player seek bar position and remaining time, the
     * sleep timer, the speed button and the total time remaining.
     */
    override val bookActionsMenuItemFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondary)
    override val bookActionsMenuItemTintColor: Int? = null
    override val bookCoverLoadingBackgroundColor: Int? = null
    /**
     * Detail text colors use foregroundColor through primaryDarkColor, while the details
     * backgrounds below use backgroundColor through primaryColor, so text and background both come
     * from the same booksConfig pair.
     */
    override val bookDetailDetailColor: Int?
        get() = primaryDarkColor
    override val bookDetailTitleColor: Int?
        get() = primaryDarkColor
    override val bookDetailsBackgroundBottomColor: Int?
        get() = primaryColor
    /**
     * Top and bottom both come from primaryColor, so the two ends of the details background always
     * hold the same value.
     */
    override val bookDetailsBackgroundTopColor: Int?
        get() = primaryColor
    override val bookDetailsBookAuthorColor: Int?
        get() = primaryDarkColor
    override val bookDetailsBookTitleColor: Int?
        get() = primaryDarkColor
    override val bookDetailsReviewBackgroundColor: Int? = null
    override val bookDetailsTextColor: Int?
        get() = primaryDarkColor
    override val bookListItemAuthorColor: Int? = null
    override val bookListItemAuthorFont: Typeface? = null
    override val bookListItemCoverOverlayBackgroundColor: Int? = null
    override val bookListItemCoverOverlayDescriptionColor: Int? = null
    override val bookListItemCoverOverlayDescriptionFont: Typeface? = null
    override val bookListItemCoverOverlayTitleColor: Int? = null
    override val bookListItemCoverOverlayTitleFont: Typeface? = null
    override val bookListItemRatingNotRatedColor: Int? = null
    override val bookListItemRatingRatedColor: Int? = null
    override val bookListItemTitleColor: Int? = null
    override val bookListItemTitleFont: Typeface? = null
    override val bottomTabBarItemFont: Typeface? = null
    override val buttonBackgroundColor: Int? = null
    /**
     * The only color constant here that is not null: disabled buttons are always Color.GRAY,
     * whatever the configuration says.
     */
    override val buttonDisabledColor: Int? = Color.GRAY
    /**
     * separatorColor is used as stored, with no per-theme resolution.
     */
    override val categoryListDividerColor: Int?
        get() = booksConfig?.separatorColor
    override val categoryListItemColor: Int? = null
    override val categoryListItemFont: Typeface? = null
    override val categoryListTitleFont: Typeface? = null
    override val compositionItemBookAuthorColor: Int? = null
    /**
     * Composition item authors use the boldTitle font, while the book title below uses
     * semiboldTitle.
     */
    override val compositionItemBookAuthorFont: Typeface?
        get() = optionalTypeface(booksFonts?.boldTitle)
    override val compositionItemBookTitleColor: Int? = null
    override val compositionItemBookTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.semiboldTitle)
    override val compositionItemDefaultTextColor: Int? = null
    override val compositionItemDescriptionColor: Int? = null
    /**
     * The body font also serves detail descriptions, the detail bottom text, song item artists and
     * the miniplayer remaining label.
     */
    override val compositionItemDescriptionFont: Typeface?
        get() = optionalTypeface(booksFonts?.body)
    override val compositionItemPodcastEpisodeCountColor: Int? = null
    override val compositionItemTitleColor: Int? = null
    /**
     * Composition titles in both normal and small size share semiboldTitle, as do the detail
     * author, song item titles and the player title.
     */
    override val compositionItemTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.semiboldTitle)
    override val compositionItemTitleSmallColor: Int? = null
    override val compositionItemTitleSmallFont: Typeface?
        get() = optionalTypeface(booksFonts?.semiboldTitle)
    override val defaultActionBarBackgroundColor: Int? = null
    override val defaultActionBarTitleColor: Int? = null
    override val detailAuthorFont: Typeface?
        get() = optionalTypeface(booksFonts?.semiboldTitle)
    override val detailBottomDetailTextFont: Typeface?
        get() = optionalTypeface(booksFonts?.body)
    /**
     * Uses the plain title font; detailTitleFont below uses boldTitle instead.
     */
    override val detailBottomDetailTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.title)
    /**
     * secondaryBold appears only here, for the detail button.
     */
    override val detailButtonFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondaryBold)
    override val detailDescriptionFont: Typeface?
        get() = optionalTypeface(booksFonts?.body)
    override val detailDownloadProgressBorderColor: Int? = null
    override val detailDownloadProgressCircleColor: Int? = null
    override val detailItemDividerColor: Int? = null
    override val detailRateBookTitleFont: Typeface? = null
    override val detailReviewCountColor: Int? = null
    override val detailReviewCountFont: Typeface? = null
    override val detailReviewFont: Typeface? = null
    override val detailReviewTitleFont: Typeface? = null

    override val detailSecondaryButtonContentFont: Typeface? = null
    override val detailSecondaryButtonFont: Typeface? = null

    override val detailSecondaryGradientEnd: Int? = null
    override val detailSecondaryGradientStart: Int? = null

    override val detailSongItemArtistFont: Typeface?
        get() = optionalTypeface(booksFonts?.body)
    override val detailSongItemTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.semiboldTitle)
    override val detailTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.boldTitle)
    override val detailUpcomingTitleColor: Int? = null
    override val detailUpcomingTitleFont: Typeface? = null
    override val dragHandleTintColor: Int? = null
    override val editModeButtonFont: Typeface? = null
    override val emptyLibraryButtonBackgroundColor: Int? = null
    override val emptyLibraryButtonTextColor: Int? = null
    override val emptyLibraryDescriptionColor: Int? = null
    override val filterListItemBackgroundColor: Int? = null
    override val filterListItemBackgroundSelectedColor: Int? = null
    override val libraryEditModeDeleteButtonBackgroundDefaultColor: Int? = null
    override val libraryEditModeDeleteButtonBackgroundDisabledColor: Int? = null
    override val libraryEditModeDeleteButtonBackgroundPressedColor: Int? = null
    override val libraryEditModeDeleteButtonBackgroundStrokeDefaultColor: Int? = null
    override val libraryEditModeDeleteButtonBackgroundStrokeDisabledColor: Int? = null
    override val libraryEditModeDeleteButtonBackgroundStrokePressedColor: Int? = null
    override val libraryEditModeDeleteButtonTextDefaultColor: Int? = null
    override val libraryEditModeDeleteButtonTextDisabledColor: Int? = null
    override val libraryEditModeDeleteButtonTextPressedColor: Int? = null
    override val libraryEditModeSelectAllButtonBackgroundDefaultColor: Int? = null
    override val libraryEditModeSelectAllButtonBackgroundDisabledColor: Int? = null
    override val libraryEditModeSelectAllButtonBackgroundPressedColor: Int? = null
    override val libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor: Int? = null
    override val libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor: Int? = null
    override val libraryEditModeSelectAllButtonBackgroundStrokePressedColor: Int? = null
    override val libraryEditModeSelectAllButtonTextDefaultColor: Int? = null
    override val libraryEditModeSelectAllButtonTextDisabledColor: Int? = null
    override val libraryEditModeSelectAllButtonTextPressedColor: Int? = null
    override val libraryEmptyLibraryButtonFont: Typeface? = null
    override val libraryEmptyLibraryDescriptionFont: Typeface? = null
    override val librarySelectedItemOverlayBackgroundColor: Int? = null
    /**
     * The main background follows primaryColor, so it matches the action bar button tint and the
     * book details backgrounds.
     */
    override val mainBackgroundColor: Int?
        get() = primaryColor
    /**
     * The miniplayer background comes from miniplayerConfig, not from booksConfig, and is resolved
     * for the current theme through context.
     */
    override val miniplayerBackgroundColor: Int?
        get() = miniplayerConfig?.backgroundColor?.colorForCurrentTheme(context)
    /**
     * The button tint, the remaining-time color and the title color all resolve the same
     * tintColor, so changing that one config field recolors all three.
     */
    override val miniplayerButtonTint: Int?
        get() = miniplayerConfig?.tintColor?.colorForCurrentTheme(context)
    override val miniplayerRemainingColor: Int?
        get() = miniplayerConfig?.tintColor?.colorForCurrentTheme(context)
    override val miniplayerRemainingFont: Typeface?
        get() = optionalTypeface(booksFonts?.body)
    override val miniplayerTitleColor: Int?
        get() = miniplayerConfig?.tintColor?.colorForCurrentTheme(context)
    /**
     * mediumTitle is also used for the player author and the player sheet list items.
     */
    override val miniplayerTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.mediumTitle)
    override val musicItemArtistColor: Int?
        get() = primaryDarkColor
    /**
     * Chained to accentColor, so the caret takes the raw booksConfig tintColor.
     */
    override val musicItemCaretColor: Int?
        get() = accentColor
    override val musicItemTitleColor: Int?
        get() = primaryDarkColor
    override val playerAuthorFont: Typeface?
        get() = optionalTypeface(booksFonts?.mediumTitle)
    /**
     * Reads the dark member of darkGrayColor directly instead of calling colorForCurrentTheme, so
     * the value does not depend on the current theme.
     */
    override val playerDarkTintColor: Int?
        get() = booksConfig?.darkGrayColor?.dark
    /**
     * Reads the light member of backgroundColor directly, while primaryColor resolves the same
     * backgroundColor through colorForCurrentTheme; the two can therefore differ.
     */
    override val playerMainTintColor: Int?
        get() = booksConfig?.backgroundColor?.light
    override val playerNoConnectionBackgroundColor: Int? = null
    override val playerNoConnectionColor: Int? = null
    override val playerPlayerBackgroundColor: Int? = null
    override val playerSeekBarPositionFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondary)
    override val playerSeekBarProgressBackgroundTintColor: Int? = null
    /**
     * The seek bar progress and thumb both follow playerMainTintColor, so they carry the light
     * member of the books background color.
     */
    override val playerSeekBarProgressTintColor: Int?
        get() = playerMainTintColor
    override val playerSeekBarRemainingFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondary)
    override val playerSeekBarThumbTintColor: Int?
        get() = playerMainTintColor
    override val playerSheetBackground: Int? = null
    override val playerSheetListItemFont: Typeface?
        get() = optionalTypeface(booksFonts?.mediumTitle)
    override val playerSheetText: Int? = null
    override val playerSleepTimerFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondary)
    override val playerSleepTimerOffColor: Int? = null
    override val playerSleepTimerOnColor: Int? = null
    override val playerSpeedButtonFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondary)
    override val playerTitleFont: Typeface?
        get() = optionalTypeface(booksFonts?.semiboldTitle)
    override val playerTocBackgroundColor: Int? = null
    override val playerTocEntryDurationFont: Typeface? = null
    override val playerTocEntryNotPlayableColor: Int? = null
    /**
     * The table-of-contents progress bar takes its track color from progressBarColor and its fill
     * from progressColor, both in miniplayerConfig and both resolved for the current theme.
     */
    override val playerTocEntryProgressBarBackgroundTintColor: Int?
        get() = miniplayerConfig?.progressBarColor?.colorForCurrentTheme(context)
    override val playerTocEntryProgressBarTintColor: Int?
        get() = miniplayerConfig?.progressColor?.colorForCurrentTheme(context)
    override val playerTocEntrySelectedBackgroundColor: Int? = null
    override val playerTocEntrySelectedColor: Int? = null
    override val playerTocEntryTitleFont: Typeface? = null
    override val playerTocEntryUnselectedColor: Int? = null
    override val playerTocProgressHeaderProgress: Typeface? = null
    override val playerTocProgressHeaderProgressColor: Int? = null
    override val playerTocProgressHeaderRemaining: Typeface? = null
    override val playerTocProgressHeaderRemainingColor: Int? = null

    override val playerTotalTimeRemainingFont: Typeface?
        get() = optionalTypeface(booksFonts?.secondary)
    override val podcastEpisodeCountFont: Typeface? = null
    override val podcastListAlternateBackgroundColor: Int? = null
    override val podcastListAlternateTextColor: Int? = null
    override val podcastListMainBackgroundColor: Int? = null
    override val podcastListMainTextColor: Int? = null
    /**
     * Resolves the books background color for the active theme via context; null if appConfig,
     * booksConfig or its backgroundColor is missing.
     */
    override val primaryColor: Int?
        get() = booksConfig?.backgroundColor?.colorForCurrentTheme(context)
    /**
     * Resolves the books foreground color for the active theme; detail text and music item titles
     * and artists read this value.
     */
    override val primaryDarkColor: Int?
        get() = booksConfig?.foregroundColor?.colorForCurrentTheme(context)
    override val progressUnitFont: Typeface? = null
    override val progressValueFont: Typeface? = null
    /**
     * None of the four reader themes reads any configured color; all of their properties are
     * constant null.
     */
    override val readerThemeBlackAuxiliaryViewBackgroundColor: Int? = null
    override val readerThemeBlackButtonBorderColor: Int? = null
    override val readerThemeBlackControlTintColor: Int? = null
    override val readerThemeBlackInactiveColor: Int? = null
    override val readerThemeBlackPageColor: Int? = null
    override val readerThemeBlackSelectedButtonBorderColor: Int? = null
    override val readerThemeBlackTextColor: Int? = null
    override val readerThemeBlackTocEntryTitleColor: Int? = null
    override val readerThemeDarkAuxiliaryViewBackgroundColor: Int? = null
    override val readerThemeDarkButtonBorderColor: Int? = null
    override val readerThemeDarkControlTintColor: Int? = null
    override val readerThemeDarkInactiveColor: Int? = null
    override val readerThemeDarkPageColor: Int? = null
    override val readerThemeDarkSelectedButtonBorderColor: Int? = null
    override val readerThemeDarkTextColor: Int? = null
    override val readerThemeDarkTocEntryTitleColor: Int? = null
    override val readerThemeSepiaAuxiliaryViewBackgroundColor: Int? = null
    override val readerThemeSepiaButtonBorderColor: Int? = null
    override val readerThemeSepiaControlTintColor: Int? = null
    override val readerThemeSepiaInactiveColor: Int? = null
    override val readerThemeSepiaPageColor: Int? = null
    override val readerThemeSepiaSelectedButtonBorderColor: Int? = null
    override val readerThemeSepiaTextColor: Int? = null
    override val readerThemeSepiaTocEntryTitleColor: Int? = null
    override val readerThemeWhiteAuxiliaryViewBackgroundColor: Int? = null
    override val readerThemeWhiteButtonBorderColor: Int? = null
    override val readerThemeWhiteControlTintColor: Int? = null
    override val readerThemeWhiteInactiveColor: Int? = null
    override val readerThemeWhitePageColor: Int? = null
    override val readerThemeWhiteSelectedButtonBorderColor: Int? = null
    override val readerThemeWhiteTextColor: Int? = null
    override val readerThemeWhiteTocEntryTitleColor: Int? = null
    /**
     * The remaining properties to the end of the class are constant null and do not change with
     * any user profile.
     */
    override val removeCircleTintColor: Int? = null
    override val searchFieldContainerBackgroundColor: Int? = null
    override val searchViewFont: Typeface? = null
    override val secondaryButtonFillSelectedColor: Int? = null
    override val secondaryButtonFillUnselectedColor: Int? = null
    override val secondaryButtonStrokeSelectedColor: Int? = null
    override val secondaryButtonStrokeUnselectedColor: Int? = null
    override val secondaryButtonTextColor: Int? = null
    override val secondaryButtonTintSelectedColor: Int? = null
    override val secondaryButtonTintUnselectedColor: Int? = null
    override val segmentedControlCheckedFont: Typeface? = null
    override val segmentedControlFont: Typeface? = null
    override val segmentedControlTintColor: Int? = null
    override val segmentedControlUncheckedFont: Typeface? = null
    override val smallIconTint: Int? = null
    override val tabBarBackgroundColor: Int? = null
    override val tabBarTintSelectedColor: Int? = null
    override val tabBarTintUnselectedColor: Int? = null
    override val transparentColor: Int? = null
    override val unselectedColor: Int? = null
}
