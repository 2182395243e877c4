/*
 * Refreshes the on-disk editions and then updates the editions database list, inside a coroutine
 * launched on Scopes.main. updateEditions returns at once and reports the outcome only through the
 * callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider
) {

    fun updateEditions(callback: (succeeded: Boolean) -> Unit) {
        Scopes.main.launch {
            try {
                onDiskEditionsProvider.refresh()
                val job = editionsDatabaseListProvider.update()
                // join suspends until the update job finishes, so true is reported only after both
                // steps complete. An exception from either step goes to the catch, which logs it
                // and reports false.
                job.join()
                callback(true)
            } catch (exception: Exception) {
                Log.error(exception)
                callback(false)
            }
        }
    }
}
