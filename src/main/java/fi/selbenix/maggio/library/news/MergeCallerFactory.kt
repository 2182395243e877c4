/*
 * Builds a MergeCaller for a given merge configuration once the shared asset access Single
 * succeeds, giving every caller the same scheduler and URL factory.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single

data class MergeCallerFactory(
    private val assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory
) {
    fun make(config: NewsFeedMergeConfiguration): Single<MergeCaller> {
        // If assetAccess fails, that error reaches the subscriber and no caller is built.
        return assetAccess.map {
            MergeCaller(
                assetAccess = it,
                config = config,
                scheduler = scheduler,
                urlSingleFactory = urlSingleFactory
            )
        }
    }
}
