/*
 * Builds the latest-editions content for a fragment and publishes it on a shared flow. Each
 * emission of the standalone editions update flow launches a refresh in the given scope. The
 * refresh fetches the newest edition of every configured product, filters the featured ones by
 * their featured window and emits the result. The flow has no replay, so collectors see only
 * content emitted after they subscribe.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class LatestEditionsFragmentContentProvider(
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {
    private val contentMutableFlow = MutableSharedFlow<LatestEditionsContent>()
    val contentFlow: SharedFlow<LatestEditionsContent> = contentMutableFlow.asSharedFlow()

    init {
        editionsStandalone.updateFlow
            .onEach { updateContent() }
            .launchIn(scope)
    }


    /**
     * Turns the paginator's callback into a suspend call that asks for one edition per product. A
     * missing provider, an empty or failed page, or a thrown exception all resume with null, so
     * callers' mapNotNull silently drops that product.
     */
    private suspend fun latestEditionForProduct(product: String): Edition? = suspendCoroutine { continuation ->
        try {
            editionsStandalone.editions.editionProvider
                ?.editions(listOf(product), pageSize = 1).let { paginator ->
                    paginator?.next {
                        continuation.resume(it.getOrNull()?.editions?.firstOrNull())
                    } ?: continuation.resume(null)
                }
        } catch (e: Throwable) {
            Log.warn(e)
            continuation.resume(null)
        }
    }

    private fun updateContent() {
        scope.launch {

            // Products are fetched one after another, so each list keeps the configured product
            // order.
            val mainEdition = config.mainProducts.mapNotNull { latestEditionForProduct(it) }
            val featuredEdition = config.publishDateAdditionalSecondaryProducts?.mapNotNull { latestEditionForProduct(it) } ?: listOf<Edition>()
            val otherEditions = config.secondaryProducts?.mapNotNull { latestEditionForProduct(it) } ?: listOf<Edition>()

            val now = Date()
            val calendar = GregorianCalendar(TimeZone.getTimeZone(config.publishDateTimezone ?: "UTC"))
            calendar.setTime(now)

            val latestEditions = LatestEditionsContent(
                    mainEdition,
                    featuredEdition.filter {
                        // A featured edition is kept only while now lies between its date and
                        // featuredUntil, both inclusive. With a date of the 1st and featuredUntil
                        // of the 3rd, it shows on the 2nd but not on the 4th. Editions with no
                        // featuredUntil are always dropped.
                        it.featuredUntil?.let { featuredUntil ->  (it.date <= now && now <= featuredUntil) } ?: false
                    },
                    otherEditions
            )
            contentMutableFlow.emit(latestEditions)
        }
    }
}
