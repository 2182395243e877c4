/*
 * Exposes a bookshelf list backed by a ListAPIReducer running inside a ReducerStore: callers send
 * add, delete and update commands, and the reducer does the networking, parsing and caching on the
 * given scheduler. Output comes through one events stream that merges reducer errors with state
 * changes, while state reads the store's current value.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

class ListAPIService(
    listId: String,
    limit: Int,
    networking: ListAPINetworking,
    bookshelfListParser: ListAPIParser,
    cache: ListAPICache,
    uuidSource: () -> UUID = { UUID.randomUUID() },
    looper: Looper? = Looper.getMainLooper(),
    scheduler: Scheduler = UiScheduler.scheduler,
    disposeBag: CompositeDisposable,
) {
    private val reducer: ListAPIReducer =
        ListAPIReducer(
            listId,
            limit,
            networking,
            scheduler,
            uuidSource,
            cache,
            bookshelfListParser,
            disposeBag,
        )

    // The store starts from an empty ListAPIState and enforces the given looper for its calls; a
    // null looper is passed through unchanged.
    private val store: ReducerStore<ListAPIState, ListAPICommand> = ReducerStore(initialValue = ListAPIState(), reducer = Reducer(reducer::reduce), requiredLooper = looper)

    val state: ListAPIState
        get() = store.getCurrentValue()

    // Emissions whose old and new states are equal are dropped, so each StateUpdate carries a real
    // change.
    val events: Observable<Event> =
        Observable.merge(
            reducer.errors.map { Event.ServiceFailure(it) },
            store.getValueObservable()
                .filter { it.old != it.new }
                .map { Event.StateUpdate(it.old, it.new) },
        )

    init {
        // ReadCache is queued during construction, so it reaches the reducer before any command a
        // caller can send afterwards.
        store.send(ListAPICommand.ReadCache)
    }

    fun add(itemId: String) {
        store.send(ListAPICommand.Add(itemId))
    }

    fun delete(itemId: String) {
        store.send(ListAPICommand.Delete(itemId))
    }

    fun update() {
        store.send(ListAPICommand.StartUpdate)
    }
}
