/*
 * Forwards edition queries to the database list provider. The two paginated listing calls return
 * its Paginator directly. Single-edition lookups and count requests run inside a coroutine
 * launched from Scopes.main, and their results are passed to the caller's callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import java.util.Date
import java.util.UUID

internal class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider
) : EditionProvider {

    override fun editions(productTags: List<String>?, beginDate: Date?, endDate: Date?, pageSize: Int?): Paginator {
        return editionsDatabaseListProvider.editions(productTags, beginDate, endDate, pageSize)
    }

    override fun editions(title: String, productTag: String, pageSize: Int?): Paginator {
        return editionsDatabaseListProvider.editions(title, productTag, pageSize)
    }

    /**
     * The callback is invoked from inside the launched block and receives null whenever the
     * provider finds no edition for the given id.
     */
    override fun edition(id: UUID, callback: (Edition?) -> Unit) {
        Scopes.main.launchWithOuterScope {
            callback(editionsDatabaseListProvider.edition(id))
        }
    }

    /**
     * The callback gets the provider's nested map unchanged, and a null productTags list is passed
     * through as is.
     */
    override fun editionCounts(productTags: List<String>?, callback: (Map<String, Map<String, Int>>) -> Unit) {
        Scopes.main.launchWithOuterScope {
            callback(editionsDatabaseListProvider.editionCounts(productTags))
        }
    }
}
