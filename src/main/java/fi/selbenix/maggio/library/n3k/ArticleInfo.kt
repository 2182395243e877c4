/*
 * Holds one article's position in its feed, group and column, and serves those values by name as
 * an evaluation namespace, wrapping the article for nested lookups.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

data class ArticleInfo(
    val article: NewsArticle,
    val groupIndex: Int,
    val groupSize: Int,
    val indexInFeed: Int,
    val indexInGroup: Int,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean,
    val grouping: ArticleGrouping,
    val columnIndex: Int,
) : EvaluationNamespace {
    /**
     * Unknown names give null, and grouping and the isInside flags are not reachable by name.
     */
    override operator fun get(name: String): Any? =
        when (name) {
            "article" -> EvaluationNamespaceArticleWrapper(article)
            "groupIndex" -> groupIndex
            "groupSize" -> groupSize
            "indexInFeed" -> indexInFeed
            "indexInGroup" -> indexInGroup
            "columnIndex" -> columnIndex
            "isFirstInGroup" -> isFirstInGroup
            "isLastInGroup" -> isLastInGroup
            else -> null
        }

    /**
     * Each isInside flag compares grouping with one enum value, so at most one of the three is
     * true.
     */
    val isInsideCollection: Boolean get() = (grouping == ArticleGrouping.INSIDE_COLLECTION)

    val isInsideCarousel: Boolean get() = (grouping == ArticleGrouping.INSIDE_CAROUSEL)

    val isInsideSmallGroup: Boolean get() = (grouping == ArticleGrouping.INSIDE_SMALL_GROUP)
}
