/*
 * Collects progress values from the section article precacher and forwards each one into a
 * producer channel as a section cache progress that also carries a total count and the section
 * URL.
 */
package fi.selbenix.maggio.library.news.cache

import java.net.URL

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

internal class ManualNewsOfflinePrecacherCacheClosure4x2(
    private val scope: ProducerScope<ManualNewsOfflinePrecacher.SectionCacheProgress>,
    private val url: URL
) : FlowCollector<SectionOfflineArticlesPrecacher.Progress> {
    /**
     * The total is completed plus failed plus remaining, so 3 done, 1 failed and 6 left gives 10.
     * The flag is always false here. Because this is a channel send, it can suspend until the
     * channel accepts the value.
     */
    override suspend fun emit(value: SectionOfflineArticlesPrecacher.Progress) {
        scope.send(
            ManualNewsOfflinePrecacher.SectionCacheProgress(
                value.completed + value.failed + value.remaining,
                value.completed,
                value.failed,
                false,
                url
            )
        )
    }
}
