/*
 * Picks the sharedStateStorage from an AsyncProvider, and Provider.asyncSingle uses it to look up
 * the storage.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.AsyncProvider

internal object SharedStateStorageSelector: Function1<AsyncProvider, SharedStateStorage> {
  override fun invoke(provider: AsyncProvider): SharedStateStorage = provider.sharedStateStorage
}
