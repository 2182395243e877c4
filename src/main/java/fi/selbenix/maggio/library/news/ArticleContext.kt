package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * Pairs an article's identification with its navigation source, exposing the id's hash and
 * publisher directly.
 */
data class ArticleContext(
    val id: NewsArticleIdentification,
    val source: NavigationSource
) {
    val contentHash: String? get() = id.contentHash
    val publisherId: String get() = id.publisherId
}
