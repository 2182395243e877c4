/*
 * Defines the callbacks through which the reader reports events for analytics. Every callback
 * receives an AnalyticsInfo describing the product and issue, and only page navigation also gets
 * the Activity.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AnalyticsListener {
    void onRotated(@NotNull AnalyticsInfo aInfo, @NotNull String aOrientation);
    void onDidStartReading(@NotNull AnalyticsInfo aInfo);
    void onDidStartFillingCrossword(@NotNull AnalyticsInfo aInfo, int aCornerRow, int aCornerColumn, @Nullable String aPuzzleName, @Nullable String aDifficulty, @Nullable String aArchiveTag, @Nullable String aCategory);
    /**
     * aText has no nullability annotation, unlike the URL.
     */
    void onLinkClicked(@NotNull AnalyticsInfo aInfo, @NotNull String aURL, String aText);
    /**
     * Page indexes, maximum index and scroll count are plain ints. Orientation, page keys, page ID
     * and page type are required, while transition type and page name may be null.
     */
    void onNavigatedToPage(@NotNull Activity activity, @NotNull AnalyticsInfo aInfo, int aCurrentPageIndex, int aMaxPageIndex, int aNumberOfScrolls, @NotNull String aOrientation, @Nullable String aTransitionType, @Nullable String aPageName, @NotNull String aPageKeysFormatted, @NotNull String aPageID, @NotNull String aPageType);
    void onNavigatedToThumbnailGrid(@NotNull AnalyticsInfo aInfo, @NotNull String aOrientation, @NotNull String aZoomLevel);
    void onOpenedTOC(@NotNull AnalyticsInfo aInfo, @NotNull String aMethod);
    void onClosedTOC(@NotNull AnalyticsInfo aInfo, @NotNull String aMethod);
    void onIssueReadingActivityDestroy(@NotNull AnalyticsInfo aInfo);

    /**
     * All four getters are nullable, so implementations must allow for missing product or issue
     * data.
     */
    interface AnalyticsInfo {
        @Nullable String getProductName();

        @Nullable String getProductTag();

        @Nullable String getIssueID();

        @Nullable String getIssueTitle();
    }
}
