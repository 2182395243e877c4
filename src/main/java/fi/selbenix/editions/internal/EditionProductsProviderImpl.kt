/*
 * Fetches the edition product list asynchronously in a coroutine and hands the outcome to the
 * caller's callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider {
    override fun products(callback: (Result<List<EditionsProduct>>) -> Unit) {
        // products returns at once; the callback runs later inside this coroutine.
        Scopes.main.launch {
            // runCatching turns any exception thrown while loading into a failed Result.
            val products = runCatching { editionsDatabaseListProvider.products() }
            callback(products)
        }
    }
}
