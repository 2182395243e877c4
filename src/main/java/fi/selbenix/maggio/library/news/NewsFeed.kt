package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

/**
 * Parsed news feed file.
 *
 * See [NewsFeedParser.parseNewsFeed] for details.
 *
 * Provides both [articles] and [bannerAds] so [NewsFeed] consumers
 * can get quick access to the parts they are interested in.
 * The things derived from [items] are all lazy loaded.
 *
 * @property items All the [NewsItem]s in the JSON feed (not just [NewsArticle]s).
 */
data class NewsFeed(
    val url: String? = null,
    val contentHash: String? = null,
    @SerializedName("articles")
    val items: List<NewsItem>? = null,
    @SerializedName("section")
    val section: NewsFeedSection? = null,
    val contentFilePath: String? = null,
    @SerializedName("asset")
    val asset: String? = null
) {

    val articles by lazy {
        items?.filterIsInstance<NewsArticle>()?.apply { forEachRecursively {
            injectUrlInArticle(this, this@NewsFeed.url)
        } }
    }

    val bannerAds by lazy {
        items?.filterIsInstance<NewsBannerAd>()
    }

    /**
     * Returns the banner ads and the articles whose list layout style type is not None, for the list view
     *
     * @return [NewsItem] list
     */
    val visibleItems by lazy {
        items?.filter { it is NewsBannerAd || (it is NewsArticle && it.listLayoutStyleType != NewsListCellLayoutStyle.NONE) }?.apply {
            forEachRecursively {
                if (this is NewsArticle)
                injectUrlInArticle(this, this@NewsFeed.url)
            }
        }
    }

    private fun injectUrlInArticle(articleToInject :NewsArticle,url: String?){
        articleToInject.sourceFeedUrl = url
        articleToInject.children?.forEachRecursively {
            injectUrlInArticle(this, url)
        }
    }

}

private fun List<NewsItem>.forEachRecursively(unit: NewsArticle.() -> Unit){
        forEach { item->
            if (item is NewsArticle)
            {
                item.unit()
            }
        }
}
