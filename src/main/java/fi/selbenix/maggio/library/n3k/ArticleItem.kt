/*
 * Pairs an article's feed placement with the item displayed for it, building the article's
 * identification anew on each read.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticleIdentification

data class ArticleItem(
    val articleInfo: ArticleInfo,
    val displayItem: DisplayItem,
) {
    val articleId: NewsArticleIdentification
        get() = NewsArticleIdentification(articleInfo.article)
}
