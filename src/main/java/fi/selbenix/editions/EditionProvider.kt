package fi.selbenix.editions

import java.util.Date
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface EditionProvider {
    /**
     * Fetches an edition.
     *
     * @param[id] Identifier for the edition.
     * @param[callback] Called when the asynchronous operation is complete.
     */
    fun edition(id: UUID, callback: (Edition?) -> Unit)

    /**
     * Fetches edition counts.
     *
     * @param[productTags] When given, limit the response only to include counts from the supplied product tags.
     * @param[callback] Called when the asynchronous operation is complete.
     */
    fun editionCounts(productTags: List<String>? = null, callback: (Map<String, Map<String, Int>>) -> Unit)

    /**
     * Builds a paginator for editions.
     *
     * @param[title] Title of the editions to fetch.
     * @param[productTag] Product specific tag to fetch from.
     * @param[pageSize] Optional. Size of the individual fetch calls.
     */
    fun editions(title: String, productTag: String, pageSize: Int? = null): Paginator

    /**
     * Builds a paginator for editions.
     *
     * @param[productTags] When given, limit the response only to include editions from the supplied product tags.
     * @param[beginDate] Optional. When given, limit the response to editions from this date on.
     * @param[endDate] Optional. When given, limit the response to editions up to this date.
     * @param[pageSize] Optional. Size of the individual fetch calls.
     */
    fun editions(
        productTags: List<String>? = null,
        beginDate: Date? = null,
        endDate: Date? = null,
        pageSize: Int? = null
    ): Paginator
}

suspend fun EditionProvider.editionAsync(id: UUID): Edition? {
    return suspendCoroutine { continuation ->
        fun completion(response: Edition?) {
            continuation.resume(response)
        }
        edition(id, ::completion)
    }
}

suspend fun EditionProvider.editionCountsAsync(
    productTags: List<String>? = null
): Map<String, Map<String, Int>> {
    return suspendCoroutine { continuation ->
        fun completion(counts: Map<String, Map<String, Int>>) {
            continuation.resume(counts)
        }
        editionCounts(productTags, ::completion)
    }
}

suspend fun Paginator.nextAsync(): Page {
    return suspendCoroutine { continuation ->
        fun completion(response: Result<Page>) {
            continuation.resumeWith(response)
        }
        next(::completion)
    }
}
