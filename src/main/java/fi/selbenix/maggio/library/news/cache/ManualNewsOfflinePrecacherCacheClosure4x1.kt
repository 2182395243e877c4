/*
 * A suspend function object that, when invoked, asks the news feed provider to update and does not
 * use the scope it receives.
 */
package fi.selbenix.maggio.library.news.cache

import fi.selbenix.maggio.library.news.NewsFeedProvider

import kotlinx.coroutines.CoroutineScope

internal class ManualNewsOfflinePrecacherCacheClosure4x1(
    private val newsFeedProvider: NewsFeedProvider
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        newsFeedProvider.update()
    }
}
