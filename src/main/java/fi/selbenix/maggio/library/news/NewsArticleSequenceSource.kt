package fi.selbenix.maggio.library.news

/**
 * Gives the articles to swipe to, batch by batch.
 */
interface NewsArticleSequenceSource {
    suspend fun nextBatch(): List<NewsArticleSequenceMember>
}
