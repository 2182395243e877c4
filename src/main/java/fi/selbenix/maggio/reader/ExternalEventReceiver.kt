/*
 * Listens on the local broadcast manager, from construction until onDestroy, for the close-edition
 * action and passes each broadcast on as a CloseEdition event.
 */
package fi.selbenix.maggio.reader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Turns the reader's external broadcasts (a host app asking to close the edition, see
 * [Maggio.ACTION_CLOSE_EDITION]) into [ExternalEvent]s for the reading activity.
 */
class ExternalEventReceiver(context: Context) {
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    /**
     * A PublishSubject replays nothing, so only subscribers present when the broadcast arrives see
     * the event.
     */
    private val eventsSubject = PublishSubject.create<ExternalEvent>()

    val events: Observable<ExternalEvent> = eventsSubject

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Maggio.ACTION_CLOSE_EDITION) {
                eventsSubject.onNext(ExternalEvent.CloseEdition.INSTANCE)
            }
        }
    }

    init {
        broadcastManager.registerReceiver(receiver, IntentFilter(Maggio.ACTION_CLOSE_EDITION))
    }

    fun onDestroy() {
        broadcastManager.unregisterReceiver(receiver)
        // Completing after unregistering ends the stream for every subscriber.
        eventsSubject.onComplete()
    }
}
