/*
 * Keeps one FeedStylingController per string key and builds each one lazily with the factory given
 * to setFactory. Removing a key makes the next lookup for that key build a new instance.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

class FeedStylingControllerProvider {

    private val store = HashMap<String, FeedStylingController>()
    private var factory: (() -> FeedStylingController)? = null

    fun getFeedStylingController(key: String): FeedStylingController {
        val feedStylingController = store[key]

        return if (feedStylingController == null) {
            val createdController = factory?.invoke()

            if (createdController != null) {
                Log.debug("creating new FeedStylingController")
                store[key] = createdController
                return createdController
            }

            // Reached only when no factory is set: error throws IllegalStateException, so an
            // uncached key fails until setFactory has run.
            return error("FeedStylingControllerHolder factory not set")
        } else {
            feedStylingController
        }
    }

    fun invalidateFeedStylingController(key: String) {
        store.remove(key)
    }

    fun setFactory(factory: () -> FeedStylingController) {
        this.factory = factory
    }
}
