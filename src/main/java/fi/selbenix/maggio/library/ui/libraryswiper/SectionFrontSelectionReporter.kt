/*
 * Keeps the visibility tracker in step with the section front on screen. Each setter reruns
 * update, which reports the previous URL as gone and the selected tab's feed URL as shown, so at
 * most one URL is marked visible.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker

internal class SectionFrontSelectionReporter(
    private val tabs: List<String>,
    private val sectionFrontVisibilityTracker: SectionFrontVisibilityTracker
) {

    private var currentlyVisibleUrl: String? = null

    var selectedTab: Int = 0
        set(value) {
            field = value
            update()
        }

    var swiperIsVisible: Boolean = false
        set(value) {
            field = value
            update()
        }

    var tabConfigurations: Array<TabConfiguration> = arrayOf()
        set(configs) {
            field = configs
            update()
        }

    private fun disappearCurrentTab() {
        currentlyVisibleUrl?.let {
            sectionFrontVisibilityTracker.sectionFrontDidDisappear(it)
        }
        currentlyVisibleUrl = null
    }

    fun update() {
        if (!swiperIsVisible) {
            disappearCurrentTab()
            return
        }

        // selectedTab indexes only the configurations whose identifier is in tabs, kept in
        // configuration order.
        val eligableTabConfigurations = tabConfigurations.filter { tabId -> tabs.contains(tabId.identifier) }
        // For example, selectedTab 3 with 3 eligible configurations is out of range and hides the
        // current front.
        if (eligableTabConfigurations.size <= selectedTab) {
            disappearCurrentTab()
            return
        }

        val url = eligableTabConfigurations[selectedTab]
            .newsFeedConfig
            ?.url

        // Runs even when the URL is unchanged, so each update reports disappear and then appear
        // again.
        disappearCurrentTab()

        url ?: return

        sectionFrontVisibilityTracker.sectionFrontDidAppear(url)

        currentlyVisibleUrl = url
    }
}
