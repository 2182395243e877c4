/*
 * Supplies androidx data binding with lookups from layout ids, layout tags and variable ids, by
 * overriding DataBinderMapper. Both getDataBinder overloads first check INTERNAL_LAYOUT_ID_LOOKUP,
 * and since that table is created empty they return null for any layout id. getLayoutId reads
 * InnerLayoutIdLookup, which is also empty, so it yields 0. convertBrIdToString is the one lookup
 * with content, reading the 230 names held in InnerBrLookup. collectDependencies returns two
 * further mappers for the library to consult alongside this one.
 */
package fi.selbenix.maggio.library.standalone;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Created with capacity 0, and no entries are put into it in this class. SparseIntArray.get
   * returns 0 for an absent key, so every layoutId reads as 0 here and fails the positive-value
   * checks below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A value of 0 or less means the layout is not known to this mapper, and null is returned
    // before the view is touched. For example, layoutId 42 reads 0 from the empty table, so the
    // result is null and view.getTag() is never called.
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0) {
      return null;
    }
    // This step is only reached for a layout id with a positive entry. That view must then carry a
    // tag, or a RuntimeException is thrown instead of a null result.
    Object tagObj = view.getTag();
    if (tagObj == null) {
      throw new RuntimeException("view must have a tag");
    }
    // Even when the tag is present, no binding object is created on this path, so the caller still
    // receives null.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Null or empty arrays are rejected first, so views[0] below is never read from a missing or
    // zero-length array. A zero-length array returns null without the layout table being consulted
    // at all.
    if(views == null || views.length == 0) {
      return null;
    }
    if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0) {
      return null;
    }
    // Only the first view's tag is checked. Tags on the remaining views in the array play no part
    // in this method.
    Object tagObj = views[0].getTag();
    if (tagObj == null) {
      throw new RuntimeException("view must have a tag");
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag short-circuits to 0 without consulting the map.
    if (tag == null) {
      return 0;
    }
    // HashMap.get returns null for a missing key. The ternary turns that null into 0 instead of
    // unboxing it, which would throw a NullPointerException. With the map empty,
    // getLayoutId("anything") gets null and returns 0.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new fi.selbenix.booklibraryui.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holds the only populated table in this class, a dense mapping of ids 0 through 229 to names,
   * read by convertBrIdToString. The static initializer fills it the first time the class is
   * initialized.
   */
  public static class InnerBrLookup {
    /**
     * The initial capacity of 230 equals the number of puts below, so the array is sized for all
     * entries up front. The keys are put in ascending order, which lets each SparseArray.put
     * append rather than insert.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(230);

    static {
      // Id 0 maps to "_all", and the ids run on without gaps up to 229. Any new entry must keep
      // its id unique, since a second put with the same key replaces the earlier name.
      sKeys.put(0, "_all");
      sKeys.put(1, "accentColor");
      sKeys.put(2, "actionBarButtonTintColor");
      sKeys.put(3, "actionBarLabelButtonColor");
      sKeys.put(4, "actionBarLabelButtonFont");
      sKeys.put(5, "actionBarTitleFont");
      sKeys.put(6, "alertMessageFont");
      sKeys.put(7, "audiobooksTotalTimeRemaining");
      sKeys.put(8, "backgroundBorderColor");
      sKeys.put(9, "bookActionsMenuItemFont");
      sKeys.put(10, "bookActionsMenuItemTintColor");
      sKeys.put(11, "bookCoverLoadingBackgroundColor");
      sKeys.put(12, "bookDetailDetailColor");
      sKeys.put(13, "bookDetailTitleColor");
      sKeys.put(14, "bookDetailsBackgroundBottomColor");
      sKeys.put(15, "bookDetailsBackgroundTopColor");
      sKeys.put(16, "bookDetailsBookAuthorColor");
      sKeys.put(17, "bookDetailsBookTitleColor");
      sKeys.put(18, "bookDetailsReviewBackgroundColor");
      sKeys.put(19, "bookDetailsTextColor");
      sKeys.put(20, "bookListItemAuthorColor");
      sKeys.put(21, "bookListItemAuthorFont");
      sKeys.put(22, "bookListItemCoverOverlayBackgroundColor");
      sKeys.put(23, "bookListItemCoverOverlayDescriptionColor");
      sKeys.put(24, "bookListItemCoverOverlayDescriptionFont");
      sKeys.put(25, "bookListItemCoverOverlayTitleColor");
      sKeys.put(26, "bookListItemCoverOverlayTitleFont");
      sKeys.put(27, "bookListItemRatingNotRatedColor");
      sKeys.put(28, "bookListItemRatingRatedColor");
      sKeys.put(29, "bookListItemTitleColor");
      sKeys.put(30, "bookListItemTitleFont");
      sKeys.put(31, "borderBackground");
      sKeys.put(32, "bottomTabBarItemFont");
      sKeys.put(33, "buttonBackgroundColor");
      sKeys.put(34, "buttonDisabledColor");
      sKeys.put(35, "buttonSelector");
      sKeys.put(36, "buttonSelectorEmptyLibrary");
      sKeys.put(37, "buttonSelectorSmall");
      sKeys.put(38, "buttonTitle");
      sKeys.put(39, "categoryListDividerColor");
      sKeys.put(40, "categoryListItemColor");
      sKeys.put(41, "categoryListItemFont");
      sKeys.put(42, "categoryListTitleFont");
      sKeys.put(43, "circleShape");
      sKeys.put(44, "circularProgress");
      sKeys.put(45, "compositionItemBookAuthorColor");
      sKeys.put(46, "compositionItemBookAuthorFont");
      sKeys.put(47, "compositionItemBookTitleColor");
      sKeys.put(48, "compositionItemBookTitleFont");
      sKeys.put(49, "compositionItemDefaultTextColor");
      sKeys.put(50, "compositionItemDescriptionColor");
      sKeys.put(51, "compositionItemDescriptionFont");
      sKeys.put(52, "compositionItemPodcastEpisodeCountColor");
      sKeys.put(53, "compositionItemTitleColor");
      sKeys.put(54, "compositionItemTitleFont");
      sKeys.put(55, "compositionItemTitleSmallColor");
      sKeys.put(56, "compositionItemTitleSmallFont");
      sKeys.put(57, "compositionListFeatureItemGradient");
      sKeys.put(58, "defaultActionBarBackgroundColor");
      sKeys.put(59, "defaultActionBarTitleColor");
      sKeys.put(60, "detailAuthorFont");
      sKeys.put(61, "detailBottomDetailTextFont");
      sKeys.put(62, "detailBottomDetailTitleFont");
      sKeys.put(63, "detailButtonFont");
      sKeys.put(64, "detailCoverBackgroundGradient");
      sKeys.put(65, "detailDescriptionFont");
      sKeys.put(66, "detailDownloadProgressBorderColor");
      sKeys.put(67, "detailDownloadProgressCircleColor");
      sKeys.put(68, "detailItemDivider");
      sKeys.put(69, "detailItemDividerColor");
      sKeys.put(70, "detailRateBookTitleFont");
      sKeys.put(71, "detailReviewCountColor");
      sKeys.put(72, "detailReviewCountFont");
      sKeys.put(73, "detailReviewFont");
      sKeys.put(74, "detailReviewTitleFont");
      sKeys.put(75, "detailSecondaryButtonBackground");
      sKeys.put(76, "detailSecondaryButtonContentFont");
      sKeys.put(77, "detailSecondaryButtonFont");
      sKeys.put(78, "detailSecondaryDownload");
      sKeys.put(79, "detailSecondaryGradient");
      sKeys.put(80, "detailSecondaryGradientEnd");
      sKeys.put(81, "detailSecondaryGradientStart");
      sKeys.put(82, "detailSecondaryReadingList");
      sKeys.put(83, "detailSongItemArtistFont");
      sKeys.put(84, "detailSongItemTitleFont");
      sKeys.put(85, "detailTitleFont");
      sKeys.put(86, "detailUpcomingTitleColor");
      sKeys.put(87, "detailUpcomingTitleFont");
      sKeys.put(88, "dragHandleTintColor");
      sKeys.put(89, "editModeButtonFont");
      sKeys.put(90, "editModeDelete");
      sKeys.put(91, "editModeDeleteSelector");
      sKeys.put(92, "editModeSelectAll");
      sKeys.put(93, "editModeSelectAllSelector");
      sKeys.put(94, "emptyLibraryButtonBackgroundColor");
      sKeys.put(95, "emptyLibraryButtonTextColor");
      sKeys.put(96, "emptyLibraryDescriptionColor");
      sKeys.put(97, "emptyLibraryTitle");
      sKeys.put(98, "filterListItemBackgroundColor");
      sKeys.put(99, "filterListItemBackgroundSelectedColor");
      sKeys.put(100, "libraryEditModeDeleteButtonBackgroundDefaultColor");
      sKeys.put(101, "libraryEditModeDeleteButtonBackgroundDisabledColor");
      sKeys.put(102, "libraryEditModeDeleteButtonBackgroundPressedColor");
      sKeys.put(103, "libraryEditModeDeleteButtonBackgroundStrokeDefaultColor");
      sKeys.put(104, "libraryEditModeDeleteButtonBackgroundStrokeDisabledColor");
      sKeys.put(105, "libraryEditModeDeleteButtonBackgroundStrokePressedColor");
      sKeys.put(106, "libraryEditModeDeleteButtonTextDefaultColor");
      sKeys.put(107, "libraryEditModeDeleteButtonTextDisabledColor");
      sKeys.put(108, "libraryEditModeDeleteButtonTextPressedColor");
      sKeys.put(109, "libraryEditModeSelectAllButtonBackgroundDefaultColor");
      sKeys.put(110, "libraryEditModeSelectAllButtonBackgroundDisabledColor");
      sKeys.put(111, "libraryEditModeSelectAllButtonBackgroundPressedColor");
      sKeys.put(112, "libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor");
      sKeys.put(113, "libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor");
      sKeys.put(114, "libraryEditModeSelectAllButtonBackgroundStrokePressedColor");
      sKeys.put(115, "libraryEditModeSelectAllButtonTextDefaultColor");
      sKeys.put(116, "libraryEditModeSelectAllButtonTextDisabledColor");
      sKeys.put(117, "libraryEditModeSelectAllButtonTextPressedColor");
      sKeys.put(118, "libraryEmptyLibraryButtonFont");
      sKeys.put(119, "libraryEmptyLibraryDescriptionFont");
      sKeys.put(120, "librarySelectedItemOverlayBackgroundColor");
      sKeys.put(121, "mainBackgroundColor");
      sKeys.put(122, "miniplayerBackgroundColor");
      sKeys.put(123, "miniplayerButtonTint");
      sKeys.put(124, "miniplayerRemainingColor");
      sKeys.put(125, "miniplayerRemainingFont");
      sKeys.put(126, "miniplayerTitleColor");
      sKeys.put(127, "miniplayerTitleFont");
      sKeys.put(128, "musicItemArtistColor");
      sKeys.put(129, "musicItemCaretColor");
      sKeys.put(130, "musicItemTitleColor");
      sKeys.put(131, "playerAuthorFont");
      sKeys.put(132, "playerCoverBackgroundGradient");
      sKeys.put(133, "playerDarkTintColor");
      sKeys.put(134, "playerMainTintColor");
      sKeys.put(135, "playerNoConnectionBackgroundColor");
      sKeys.put(136, "playerNoConnectionColor");
      sKeys.put(137, "playerPlayerBackgroundColor");
      sKeys.put(138, "playerSeekBar");
      sKeys.put(139, "playerSeekBarPositionFont");
      sKeys.put(140, "playerSeekBarProgressBackgroundTintColor");
      sKeys.put(141, "playerSeekBarProgressTintColor");
      sKeys.put(142, "playerSeekBarRemainingFont");
      sKeys.put(143, "playerSeekBarThumbTintColor");
      sKeys.put(144, "playerSheetBackground");
      sKeys.put(145, "playerSheetListItemFont");
      sKeys.put(146, "playerSheetText");
      sKeys.put(147, "playerSleepTimerFont");
      sKeys.put(148, "playerSleepTimerOffColor");
      sKeys.put(149, "playerSleepTimerOnColor");
      sKeys.put(150, "playerSpeedButtonFont");
      sKeys.put(151, "playerTitleFont");
      sKeys.put(152, "playerTocBackgroundColor");
      sKeys.put(153, "playerTocEntryDurationFont");
      sKeys.put(154, "playerTocEntryNotPlayableColor");
      sKeys.put(155, "playerTocEntryProgressBarBackgroundTintColor");
      sKeys.put(156, "playerTocEntryProgressBarTintColor");
      sKeys.put(157, "playerTocEntrySelectedBackgroundColor");
      sKeys.put(158, "playerTocEntrySelectedColor");
      sKeys.put(159, "playerTocEntryTitleFont");
      sKeys.put(160, "playerTocEntryUnselectedColor");
      sKeys.put(161, "playerTocProgressHeaderProgress");
      sKeys.put(162, "playerTocProgressHeaderProgressColor");
      sKeys.put(163, "playerTocProgressHeaderRemaining");
      sKeys.put(164, "playerTocProgressHeaderRemainingColor");
      sKeys.put(165, "playerTotalTimeRemainingFont");
      sKeys.put(166, "podcastEpisodeCountFont");
      sKeys.put(167, "podcastListAlternateBackgroundColor");
      sKeys.put(168, "podcastListAlternateTextColor");
      sKeys.put(169, "podcastListMainBackgroundColor");
      sKeys.put(170, "podcastListMainTextColor");
      sKeys.put(171, "primaryColor");
      sKeys.put(172, "primaryDarkColor");
      sKeys.put(173, "progressUnitFont");
      sKeys.put(174, "progressValueFont");
      sKeys.put(175, "readerThemeBlackAuxiliaryViewBackgroundColor");
      sKeys.put(176, "readerThemeBlackButtonBorderColor");
      sKeys.put(177, "readerThemeBlackControlTintColor");
      sKeys.put(178, "readerThemeBlackInactiveColor");
      sKeys.put(179, "readerThemeBlackPageColor");
      sKeys.put(180, "readerThemeBlackSelectedButtonBorderColor");
      sKeys.put(181, "readerThemeBlackTextColor");
      sKeys.put(182, "readerThemeBlackTocEntryTitleColor");
      sKeys.put(183, "readerThemeDarkAuxiliaryViewBackgroundColor");
      sKeys.put(184, "readerThemeDarkButtonBorderColor");
      sKeys.put(185, "readerThemeDarkControlTintColor");
      sKeys.put(186, "readerThemeDarkInactiveColor");
      sKeys.put(187, "readerThemeDarkPageColor");
      sKeys.put(188, "readerThemeDarkSelectedButtonBorderColor");
      sKeys.put(189, "readerThemeDarkTextColor");
      sKeys.put(190, "readerThemeDarkTocEntryTitleColor");
      sKeys.put(191, "readerThemeSepiaAuxiliaryViewBackgroundColor");
      sKeys.put(192, "readerThemeSepiaButtonBorderColor");
      sKeys.put(193, "readerThemeSepiaControlTintColor");
      sKeys.put(194, "readerThemeSepiaInactiveColor");
      sKeys.put(195, "readerThemeSepiaPageColor");
      sKeys.put(196, "readerThemeSepiaSelectedButtonBorderColor");
      sKeys.put(197, "readerThemeSepiaTextColor");
      sKeys.put(198, "readerThemeSepiaTocEntryTitleColor");
      sKeys.put(199, "readerThemeWhiteAuxiliaryViewBackgroundColor");
      sKeys.put(200, "readerThemeWhiteButtonBorderColor");
      sKeys.put(201, "readerThemeWhiteControlTintColor");
      sKeys.put(202, "readerThemeWhiteInactiveColor");
      sKeys.put(203, "readerThemeWhitePageColor");
      sKeys.put(204, "readerThemeWhiteSelectedButtonBorderColor");
      sKeys.put(205, "readerThemeWhiteTextColor");
      sKeys.put(206, "readerThemeWhiteTocEntryTitleColor");
      sKeys.put(207, "removeCircleTintColor");
      sKeys.put(208, "reviewButtonTitle");
      sKeys.put(209, "searchFieldBackground");
      sKeys.put(210, "searchFieldContainerBackgroundColor");
      sKeys.put(211, "searchViewFont");
      sKeys.put(212, "secondaryButtonFillSelectedColor");
      sKeys.put(213, "secondaryButtonFillUnselectedColor");
      sKeys.put(214, "secondaryButtonStrokeSelectedColor");
      sKeys.put(215, "secondaryButtonStrokeUnselectedColor");
      sKeys.put(216, "secondaryButtonTextColor");
      sKeys.put(217, "secondaryButtonTintSelectedColor");
      sKeys.put(218, "secondaryButtonTintUnselectedColor");
      sKeys.put(219, "segmentedControlCheckedFont");
      sKeys.put(220, "segmentedControlFont");
      sKeys.put(221, "segmentedControlTintColor");
      sKeys.put(222, "segmentedControlUncheckedFont");
      sKeys.put(223, "smallIconTint");
      sKeys.put(224, "tabBar");
      sKeys.put(225, "tabBarBackgroundColor");
      sKeys.put(226, "tabBarTintSelectedColor");
      sKeys.put(227, "tabBarTintUnselectedColor");
      sKeys.put(228, "transparentColor");
      sKeys.put(229, "unselectedColor");
    }

    /**
     * The private constructor blocks instances from outside the class, so the table is used only
     * through the static sKeys field.
     */
    private InnerBrLookup() {
    }
  }

  /**
   * Backs getLayoutId, mapping tag strings to layout ids. It is never filled in this class, so
   * every lookup misses.
   */
  public static class InnerLayoutIdLookup {
    /**
     * Capacity 0 lets HashMap allocate its storage only on the first put, and no put occurs in the
     * code shown.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);

    /**
     * Private like InnerBrLookup's constructor, so only the static map is reachable.
     */
    private InnerLayoutIdLookup() {
    }
  }
}
