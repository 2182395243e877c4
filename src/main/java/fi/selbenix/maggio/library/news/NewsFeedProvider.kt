/*
 * Contract for a news feed source whose nullable feed changes are observable as a flow.
 */
package fi.selbenix.maggio.library.news

import kotlinx.coroutines.flow.Flow

interface NewsFeedProvider {

    val url: String
    val feedUpdated: Flow<NewsFeed?>
    val feed: NewsFeed?

    fun preload()

    fun update(refresh: Boolean = false)

}
