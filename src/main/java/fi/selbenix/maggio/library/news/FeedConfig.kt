/*
 * Immutable holder of a feed's analytics data, display configuration, optional merge configuration
 * and a set of store keys; it only carries values.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration

internal data class FeedConfig(
    val analyticsData: Map<String, Any>,
    val colorsConfig: NewsArticlesDisplayConfiguration,
    val mergeConfig: NewsFeedMergeConfiguration?,
    val triggerRefreshOnStoreKeys: Set<String>
)
