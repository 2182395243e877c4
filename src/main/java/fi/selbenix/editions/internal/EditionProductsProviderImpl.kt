package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionProductsProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider {
    override fun products(callback: (ProviderResult<List<EditionsDatabaseListProvider.Product>>) -> Unit) {
        Scopes.main.launch {
            val products = editionsDatabaseListProvider.products()
            callback(products)
        }
    }
}
