/*
 * Gathers the colors for the library, news, issue, product and button views into one value. The
 * tab bar and reader colors are nested as their own configurations. Every entry is a ColorGroup
 * from the shared app config, except the main issues gradient, which is a plain IntArray.
 */
package fi.selbenix.maggio.library.ui.config.colors

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Because this is a data class, the generated equals and hashCode treat the gradient IntArray by
 * reference, so two instances whose arrays hold the same colors still compare unequal.
 */
data class AppColorConfiguration(
    val newsTitleColor: ColorGroup,
    val libraryTintColor: ColorGroup,
    val newsBackgroundColor: ColorGroup,
    val thumbnailTitleColor: ColorGroup,
    val libraryBackgroundColor: ColorGroup,
    val productBackgroundColor: ColorGroup,

    val primaryButtonTextColor: ColorGroup,
    val primaryButtonTintColor: ColorGroup,
    val purchaseButtonTextColor: ColorGroup,
    val purchaseButtonTintColor: ColorGroup,

    val mainIssuesBackgroundColor: ColorGroup,
    val secondaryIssuesTitleColor: ColorGroup,
    val issueDetailBackgroundColor: ColorGroup,

    val primaryButtonBackgroundColor: ColorGroup,
    val purchaseButtonBackgroundColor: ColorGroup,
    val secondaryIssuesBackgroundColor: ColorGroup,

    val primaryButtonDisabledTextColor: ColorGroup,
    val purchaseButtonDisabledTextColor: ColorGroup,

    val librarySegmentedControlTintColor: ColorGroup,

    val primaryButtonHighlightedTextColor: ColorGroup,
    val purchaseButtonHighlightedTextColor: ColorGroup,

    val mainIssuesBackgroundGradientColorsArray: IntArray,
    val tabBarColorConfiguration: TabBarColorConfiguration,
    val readerColorConfiguration: ReaderColorConfiguration,
)
