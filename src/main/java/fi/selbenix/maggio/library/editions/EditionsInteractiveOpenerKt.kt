/*
 * Resolves an edition to open, either by parsing an id or by taking the first result of a title
 * and product-tag query. If that yields nothing, it updates the feed and repeats the same lookup
 * once.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import java.util.UUID

internal suspend fun EditionsStandalone.getEditionUpdatingFeedIfNeeded(
    openingInfo: EditionOpeningInfo
): Edition? {
    suspend fun edition(): Edition? = when (openingInfo) {
        is EditionOpeningInfo.Id -> {
            editions.editionProvider?.editionAsync(UUID.fromString(openingInfo.id))
        }
        is EditionOpeningInfo.Title -> try {
            // Reads only the first page from nextAsync and its first edition. A thrown error is
            // logged and counts as not found.
            editions.editionProvider
                ?.editions(openingInfo.title, openingInfo.productTag)
                ?.nextAsync()
                ?.editions
                ?.firstOrNull()
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    }

    // When the edition isn't found, refresh the feed and look it up once more
    return edition() ?: run {
        suspendUpdateFeed()
        // This second result is returned as is, so null means the edition is still missing after
        // the update.
        edition()
    }
}
