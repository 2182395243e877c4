/*
 * Immutable description of what the article screen shows: one display state, optional meter texts,
 * optional asset-pack HTML files and the remaining free-article count.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: AssetPackHtmlFile? = null,
    val paywallFile: AssetPackHtmlFile? = null,
    val paywallOverlayFile: AssetPackHtmlFile? = null,
    val freeStoriesLeft: Int,
) {
    enum class State {
        PAYWALL,
        PAYWALL_OVERLAY,
        METER_OVERLAY,
        METER_STRIP,
        NONE,
    }
}
