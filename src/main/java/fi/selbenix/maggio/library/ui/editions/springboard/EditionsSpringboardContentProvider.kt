/*
 * Rebuilds springboard content each time editionsStandalone.updateFlow emits and publishes it on
 * contentFlow; collection starts in the given scope at construction. A refresh looks up one
 * edition per product tag, plus one page of editorial editions when a config exists. Paginator
 * callbacks become suspend calls through suspendCoroutine, and errors yield empty results rather
 * than exceptions.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.ui.config.SpringboardEditorialProductsConfig
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class EditionsSpringboardContentProvider(
    private val productTags: List<String>,
    private val editorialProductsConfig: SpringboardEditorialProductsConfig?,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope
) {

    private val contentMutableFlow = MutableSharedFlow<SpringboardContent>()
    val contentFlow: SharedFlow<SpringboardContent> = contentMutableFlow.asSharedFlow()

    init {
        editionsStandalone.updateFlow.onEach {
            updateContent()
        }.launchIn(scope)
    }

    /**
     * Fetches only the first page for all tags in one request; a failed page resolves to an empty
     * list.
     */
    private suspend fun editionsForProducts(productTags: List<String>): List<Edition> = suspendCoroutine { cont ->
        runCatching {
            val paginator = editionsStandalone.editions.editionProvider?.editions(
                productTags = productTags
            )
            // With no provider the block yields null and the elvis below resumes with an empty
            // list; a thrown error is logged by onFailure and ends the same way.
            paginator ?: return@runCatching null
            paginator.next {
                cont.resume(it.getOrNull()?.editions ?: emptyList())
            }
        }.onFailure {
            Log.warn(it)
        }.getOrNull() ?: cont.resume(emptyList())
    }

    /**
     * Requests a page size of one and resumes with its first edition, or null when the page failed
     * or came back empty.
     */
    private suspend fun latestEditionForProduct(productTag: String): Edition? = suspendCoroutine { cont ->
        runCatching {
            val paginator = editionsStandalone.editions.editionProvider?.editions(
                productTags = listOf(productTag),
                pageSize = 1
            )
            paginator ?: return@runCatching null
            paginator.next {
                cont.resume(it.getOrNull()?.editions?.firstOrNull())
            }
        }.onFailure {
            Log.warn(it)
        }.getOrNull() ?: cont.resume(null)
    }

    /**
     * Tags are looked up one after another in list order, and tags without an edition are skipped:
     * for tags [a, b, c] where b finds nothing, the result is [edition of a, edition of c].
     */
    private suspend fun updateContent() = scope.launch {
        val productEditions = buildList {
            productTags.forEach { productTag ->
                val edition = latestEditionForProduct(productTag)
                edition?.also(::add)
            }
        }
        // Stays null when no editorial config was given, so the emitted content then has no
        // editorial section.
        val editorialProductsContent = editorialProductsConfig?.let { editorialProductsConfig ->
            val editions = editionsForProducts(editorialProductsConfig.products)
            EditorialProductsContent(
                title = editorialProductsConfig.title,
                titleColor = editorialProductsConfig.titleColor,
                editions = editions
            )
        }
        // contentFlow keeps no replay, so only collectors already subscribed receive this content.
        contentMutableFlow.emit(
            SpringboardContent(
                editions = productEditions,
                editorialProductsContent = editorialProductsContent
            )
        )
    }
}
