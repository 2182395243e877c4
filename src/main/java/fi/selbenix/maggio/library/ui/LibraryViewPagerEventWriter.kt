/*
 * Listens to a ViewPager of section fronts and, on each page selection, updates screen and
 * analytics tracking and reports how the page was reached. onPageScrollStateChanged collects the
 * non-idle scroll states since the last idle. onPageScrolled records the swipe direction.
 * onPageSelected reads both to classify the selection as no gesture, tap or swipe, then clears the
 * collected states. Section-front-open events are dropped when equal to the last one posted, which
 * is shared by all instances.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

class LibraryViewPagerEventWriter(private val tabConfigurationProvider: TabConfigurationProvider) :
    OnPageChangeListener {
    private var previousOffset = 0f
    /**
     * Non-idle scroll states in arrival order since the last idle state or page selection.
     */
    private val stateChangeList: MutableList<Int> = ArrayList()
    /**
     * Direction of the latest scroll step with a positive offset; used only for drag-then-settle
     * selections.
     */
    private var swipeType: Gesture = Gesture.NONE

    private val screenTracker: ScreenTracker = Provider.static.screenTracker

    private val previousAnalyticsDataTracker: PreviousScreenAnalyticsDataTracker?
        get() = Provider.async?.previousScreenAnalyticsDataTracker

    override fun onPageScrollStateChanged(state: Int) {
        // An idle state ends a scroll, so the collected sequence is discarded.
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        } else {
            stateChangeList.clear()
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // An offset of 0 gives no direction. A rising offset, such as 0.2 then 0.5, counts as
        // LEFT_SWIPE, and a falling one as RIGHT_SWIPE.
        if (positionOffset > 0) {
            swipeType = if (previousOffset < positionOffset) {
                Gesture.LEFT_SWIPE
            } else {
                Gesture.RIGHT_SWIPE
            }
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        // These early returns skip all tracking and leave stateChangeList uncleared.
        val tabConfigurations = tabConfigurationProvider.currentTabConfigurations ?: return
        if (position >= tabConfigurations.size) {
            return
        }

        val tabSelectedConfiguration = tabConfigurations[position];
        val identifier = tabConfigurations[position].identifier
        val sectionFrontName = tabSelectedConfiguration.name ?: return
        val analyticsData = tabSelectedConfiguration.analyticsData;
        screenTracker.currentScreenChanged("FrontSectionPageSelected@$identifier@$position");
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(analyticsData);
        previousAnalyticsDataTracker?.currentSectionFrontAnalyticsData = analyticsData;

        // Empty list means NONE; SETTLING alone means TAP; DRAGGING then SETTLING means the
        // recorded swipe direction. Any other sequence posts no open event.
        when {
            stateChangeList.isEmpty() -> {
                postOnSectionFrontOpen(
                    SectionFrontOpenEventInfo(
                        Gesture.NONE,
                        identifier,
                        sectionFrontName,
                        analyticsData
                    )
                )
            }
            stateChangeList.size == 1 -> {
                if (stateChangeList[0] == ViewPager.SCROLL_STATE_SETTLING) {
                    postOnSectionFrontOpen(
                        SectionFrontOpenEventInfo(
                            Gesture.TAP,
                            identifier,
                            sectionFrontName,
                            analyticsData
                        )
                    )
                }
            }
            stateChangeList.size == 2 -> {
                if (stateChangeList[0] == ViewPager.SCROLL_STATE_DRAGGING && stateChangeList[1] == ViewPager.SCROLL_STATE_SETTLING) {
                    postOnSectionFrontOpen(
                        SectionFrontOpenEventInfo(
                            swipeType,
                            identifier,
                            sectionFrontName,
                            analyticsData
                        )
                    )
                }
            }
        }
        // Sent for every selection that passed the checks above, whatever the gesture
        // classification.
        onDidNavigateToAppTab(identifier)
        // Cleared so the next selection is classified only on its own states.
        stateChangeList.clear()
    }

    /**
     * Data-class equality compares all four fields, which is what the duplicate check relies on.
     */
    data class SectionFrontOpenEventInfo(
        val gesture: Gesture,
        val tabIdentifier: String,
        val sectionName: String,
        val analyticsData: String?
    )

    private fun postOnSectionFrontOpen(sectionFrontOpenEventInfo: SectionFrontOpenEventInfo) {
        /**
         * Selecting the same tab twice in a row with the same gesture posts once; a different
         * gesture or tab posts again.
         */
        if (sectionFrontOpenEventInfo == lastUniqueSectionFrontOpenEventInfo) {
            return
        }
        lastUniqueSectionFrontOpenEventInfo = sectionFrontOpenEventInfo
        onSectionFrontOpen(
            sectionFrontOpenEventInfo.gesture,
            sectionFrontOpenEventInfo.tabIdentifier,
            sectionFrontOpenEventInfo.sectionName,
            sectionFrontOpenEventInfo.analyticsData
        )
    }

    companion object {
        private var lastUniqueSectionFrontOpenEventInfo: SectionFrontOpenEventInfo? = null
    }
}
