package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration

/**
 * The "news" object of the app config.
 */
class NewsConfig internal constructor(
    internal val viewTopBarScrollBehavior: ArticleViewTopBarScrollBehavior,
    val articlesScriptUrl: String?,
    articleBaseUrlConfig: RemoteArticlesConfig?,
    universalLinkParserJS: String?,
    feedFilterFunction: String?,
    internal val feedConfig: FeedConfig,
    val sectionBaseUrl: String?,
) {
    /** Where and how single articles that are in no feed are downloaded and shown ("articles_base_url"). */
    val remoteArticlesConfig: RemoteArticlesConfig? = articleBaseUrlConfig

    /**
     * The universal link parser script as it appears in the config; null when the config has none.
     */
    val universalLinkParserJs: String? = universalLinkParserJS

    /** The script whose `filter` and `filterArticle` functions transform the feeds and articles. */
    val feedFilterFunctionJs: String? = feedFilterFunction

    /** The configuration of a section feed that is in no tab, e.g. one opened from a link: the "news_feed_config" defaults. */
    fun newsFeedClientConfiguration(url: String): NewsFeedClientConfiguration =
        NewsFeedClientConfiguration(
            url = url,
            mergeConfig = feedConfig.mergeConfig,
            articlesDisplayConfiguration = feedConfig.colorsConfig,
            triggerRefreshOnStoreKeys = feedConfig.triggerRefreshOnStoreKeys,
        )
}
