package fi.selbenix.maggio.library.news

/**
 * Makes the [NewsArticleOpener] of the current activity.
 */
interface NewsArticleOpenerFactory {
    fun newArticleOpener(): NewsArticleOpener?
}
