package fi.selbenix.maggio.library

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells the screens that the news feeds were updated when the app came back to the foreground.
 */
class NewsFeedsUpdatedNotifier {
    private val updates = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val newsFeedsUpdated: SharedFlow<Unit> = updates.asSharedFlow()

    fun feedsUpdated() {
        updates.tryEmit(Unit)
    }
}
