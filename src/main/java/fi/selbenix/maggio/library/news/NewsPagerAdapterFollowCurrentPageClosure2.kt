package fi.selbenix.maggio.library.news

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged

internal class NewsPagerAdapterFollowCurrentPageClosure2(
    private val flow: SharedFlow<Int?>,
    private val adapter: NewsPagerAdapter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Map each distinct page change to its entry and hand it to the adapter
        NewsPagerAdapterFollowCurrentPageInvokeSuspendInlinedMapNotNullClosure2x1(flow.distinctUntilChanged())
            .collect(NewsPagerAdapterFollowCurrentPageClosure2x2(adapter))
    }
}
