/*
 * Builds one merged local news feed from the tab ids held by the id list manager and reports the
 * outcome to registered listeners. update() looks up a feed provider for each id, finds the merge
 * script in the asset pack and wires both into a new LocalNewsFeedProvider. It keeps that provider
 * as the current one, starts it, and forwards its success or error to every live listener.
 * Listeners are held weakly, so a listener nobody else references is skipped rather than kept
 * alive.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.io.File
import java.lang.ref.WeakReference

class LocalNewsFeedInteractor constructor(private val tabGroupConfig: TabGroupConfig) {

    interface LocalNewsFeedInteractorListener {
        fun onUpdateContent(newsFeed: NewsFeed)
        fun onFailUpdatingContent(exception: Exception)
    }

    private val localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    /**
     * Cleared weak references are never pruned; they stay in the list and the notify loops skip
     * them.
     */
    private var listeners = ArrayList<WeakReference<LocalNewsFeedInteractorListener>>()
    private var localNewsFeedProvider: LocalNewsFeedProvider? = null

    /**
     * Read from Provider on every access, so a later call can see a different asset pack.
     */
    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    /**
     * Null whenever Provider.async is null; update() then finds no feed providers at all.
     */
    private val feedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private fun notifyListenersOnUpdateContent(newsFeed: NewsFeed) {
        for (listenerWeakReference in listeners) {
            val listener = listenerWeakReference.get() ?: continue
            listener.onUpdateContent(newsFeed)
        }
    }

    private fun notifyListenersOnFailUpdatingContent(exception: Exception) {
        for (listenerWeakReference in listeners) {
            val listener = listenerWeakReference.get() ?: continue
            listener.onFailUpdatingContent(exception)
        }
    }

    /**
     * Registering the same instance twice is ignored, because entries are compared by identity
     * (===).
     */
    fun addListener(listener: LocalNewsFeedInteractorListener) {
        for (listenerWeakReference in listeners) {
            if (listenerWeakReference.get() === listener) {
                return
            }
        }
        listeners.add(WeakReference(listener))
    }

    fun removeListener(listener: LocalNewsFeedInteractorListener) {
        for (listenerWeakReference in listeners) {
            if (listenerWeakReference.get() === listener) {
                // Breaking right after the removal keeps the loop from advancing over a list it
                // has just changed.
                listeners.remove(listenerWeakReference)
                break
            }
        }
    }

    /**
     * Errors are never thrown; each failure path notifies listeners once and returns early.
     */
    fun update() {
        val ids = localNewsFeedIdListManager.ids

        if (ids.isEmpty()) {
            notifyListenersOnFailUpdatingContent(Exception("Empty ids"))
            return
        }

        // Fetch local news feed providers for ids provided
        val feedProviders = ids.mapNotNull { id -> feedProviderFactory?.getNewsFeedProviderFromTabId(id) }
        val feedsDataProvider = FeedsDataProvider(feedProviders.toList())
        val mergeFunctionFile = tabGroupConfig.feedMergeFunctionAsset
        if (mergeFunctionFile == null) {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return
        }

        val mergeFunctionFilePath = assetPack?.getFilePath(mergeFunctionFile)
        if (mergeFunctionFilePath == null) {
            notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
            return
        }

        // The script is read inside the lambda, so it is loaded from disk only when merge() runs,
        // on the provider's worker thread. The new provider replaces any earlier one before its
        // update starts.
        LocalNewsFeedsMerger { Helpers.loadStringFromDisk(File(mergeFunctionFilePath)) }.let { mergeFunction ->
            LocalNewsFeedProvider(tabGroupConfig.feedMergeFunctionFeedIdentifier, feedsDataProvider, mergeFunction, feedProviderFactory?.feedTransformer).also {
                localNewsFeedProvider = it
            }
        }.also { localNewsFeedProvider ->
            localNewsFeedProvider.update().success { feed ->
                notifyListenersOnUpdateContent(feed)
            }.error { exception ->
                notifyListenersOnFailUpdatingContent(Exception(exception))
            }
        }
    }
}
