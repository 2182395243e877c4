/*
 * Paginator that always answers next() at once with a successful, empty Page flagged false.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

class EmptyPaginator : Paginator {
    override fun next(callback: (Result<Page>) -> Unit) {
        val page = Page(false, emptyList())
        callback(Result.success(page))
    }
}
