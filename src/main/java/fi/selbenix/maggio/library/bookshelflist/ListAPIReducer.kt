/*
 * Turns list commands into a new ListAPIState and a list of effects that reach the network and the
 * local cache. Add and Delete first record a pending operation with a fresh UUID, then return an
 * effect whose network result feeds follow-up commands (SaveAdded or RemoveDelete,
 * RemoveOperation, StartUpdate) back through reduce. StartUpdate fetches the whole list, caches
 * the raw data and replaces the items, while ReadCache rebuilds the items from cached data.
 * Failures go out through the errors stream rather than through the state.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import java.util.UUID

/**
 * The listId given here tags every Add and Delete operation and is passed to mapToItem when items
 * are built from fetched or cached data; maxOperations caps the pending operations.
 */
class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListAPICache,
    private val bookshelfListParser: ListAPIParser,
    private val disposeBag: CompositeDisposable
) {

    /**
     * Failures are pushed here as side events, so subscribers to errors see them while the
     * returned state stays unchanged or only drops the pending operation.
     */
    private val errorPublisher = PublishSubject.create<Failure>()

    val errors: Observable<Failure> = errorPublisher

    fun reduce(
        oldState: ListAPIState,
        action: ListAPICommand
    ): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Works on fresh copies of the item set and the operation list, so the mutations below
        // leave oldState as it was.
        val state = ListAPIState(
            oldState.items.toMutableSet(),
            oldState.operations.toMutableList()
        )
        return when (action) {
            is ListAPICommand.Add -> {
                val operation = Operation.Add(listId, action.itemId, mapOf())
                // With maxOperations = 3 and three operations pending, a fourth Add publishes
                // TooManyOperations and returns the copied state with no effects.
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to listOf()
                }
                // The UUID ties this pending operation to the later RemoveOperation command that
                // clears it.
                val id = uuidSource.invoke()
                val identifiedOperation = IdentifiableOperation(operation, id)
                // The operation is recorded before the request is built; if building it throws,
                // the removal after the catch blocks undoes this.
                state.operations.add(identifiedOperation)
                try {
                    val addRequest = networking.makeAddRequest(operation)
                    // Runs only when the effect is executed; on success it sends SaveAdded, then
                    // RemoveOperation, then StartUpdate, so the item shows up locally before a
                    // full refresh replaces the set. On error only the operation is cleared, and
                    // non-Failure errors are wrapped as Unknown.
                    val effect = Effect<ListAPICommand> { sendCommand ->
                        networking.add(operation, addRequest)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    sendCommand.invoke(ListAPICommand.RemoveOperation(id))
                                    val failure =
                                        it as? Failure ?: Failure.Unknown(operation, it)
                                    errorPublisher.onNext(failure)
                                },
                                onSuccess = {
                                    sendCommand.invoke(ListAPICommand.SaveAdded(action.itemId))
                                    sendCommand.invoke(ListAPICommand.RemoveOperation(id))
                                    sendCommand.invoke(ListAPICommand.StartUpdate)
                                }
                            )
                            .disposeIn(disposeBag)
                    }
                    return state to listOf(effect)
                } catch (e: AuthenticationNotFoundException) {
                    // With no authentication found, the cached list is deleted and the caller is
                    // told authentication is required.
                    cache.delete()
                    errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                } catch (e: Exception) {
                    Log.warn("Error creating operation for add: ${e.message}")
                }
                // Reached only when request creation threw; the list then holds no operation that
                // no effect will ever clear.
                state.operations.remove(identifiedOperation)
                state to listOf()
            }
            is ListAPICommand.RemoveOperation -> {
                // Matches by UUID, so an unknown id leaves the list as it is.
                state.operations.removeAll { it.id == action.operationId }
                state to listOf()
            }
            is ListAPICommand.SaveAdded -> {
                // Items live in a set, so saving an item already present changes nothing.
                state.items.add(ListAPIItem(action.itemId))
                state to listOf()
            }
            is ListAPICommand.Delete -> {
                val operation = Operation.Delete(listId, action.itemId)
                if (state.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to listOf()
                }
                val id = uuidSource.invoke()
                val identifiedOperation = IdentifiableOperation(operation, id)
                state.operations.add(identifiedOperation)
                try {
                    val addRequest = networking.makeDeleteRequest(operation)
                    val effect = Effect<ListAPICommand> { sendCommand ->
                        networking.delete(operation, addRequest)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    sendCommand.invoke(ListAPICommand.RemoveOperation(id))
                                    val failure =
                                        it as? Failure ?: Failure.Unknown(operation, it)
                                    errorPublisher.onNext(failure)
                                },
                                onSuccess = {
                                    sendCommand.invoke(ListAPICommand.RemoveDelete(action.itemId))
                                    sendCommand.invoke(ListAPICommand.RemoveOperation(id))
                                    sendCommand.invoke(ListAPICommand.StartUpdate)
                                }
                            )
                            .disposeIn(disposeBag)
                    }
                    return state to listOf(effect)
                } catch (e: Exception) {
                    Log.warn("Error creating operation for delete: ${e.message}")
                }
                state.operations.remove(identifiedOperation)
                state to listOf()
            }
            is ListAPICommand.RemoveDelete -> {
                state.items.remove(ListAPIItem(action.itemId))
                state to listOf()
            }
            // StartUpdate creates no pending operation and so is not limited by maxOperations.
            ListAPICommand.StartUpdate -> {
                try {
                    val getAllRequest = networking.makeGetAllRequest()
                    val effect = Effect<ListAPICommand> { sendCommand ->
                        networking.getAll(getAllRequest)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    val failure =
                                        it as? Failure ?: Failure.Unknown(Operation.GetAll, it)
                                    errorPublisher.onNext(failure)
                                },
                                onSuccess = {
                                    sendCommand.invoke(ListAPICommand.Cache(it.rawData))
                                    val items = it.listAPIData.mapToItem(listId).toSet()
                                    sendCommand.invoke(ListAPICommand.UpdateWithItems(items))
                                }
                            )
                            .disposeIn(disposeBag)
                    }
                    return state to listOf(effect)
                } catch (e: AuthenticationNotFoundException) {
                    Log.warn("Error creating operation for get all: ${e.message}")
                    // Without authentication, the cache, the items and every pending operation are
                    // cleared together.
                    cache.delete()
                    state.items.clear()
                    state.operations.clear()
                } catch (e: Exception) {
                    Log.warn("Error creating operation for get all: ${e.message}")
                }
                state to listOf()
            }
            is ListAPICommand.UpdateWithItems -> {
                // Replaces the whole item set, so items saved locally but missing from the fetched
                // data are dropped.
                state.items = action.items.toMutableSet()
                state to listOf()
            }
            is ListAPICommand.Cache -> {
                // Writes to the cache directly while reducing instead of through an effect; the
                // state is unchanged.
                cache.cache(action.data)
                state to listOf()
            }
            ListAPICommand.ReadCache -> {
                try {
                    // Cached data is parsed, turned into items for this listId and sent on as
                    // UpdateWithItems; this subscription passes no onError handler.
                    val effect = Effect<ListAPICommand> { sendCommand ->
                        cache.read()
                            .observeOn(scheduler)
                            .subscribeBy(
                                onSuccess = {
                                    val items =
                                        bookshelfListParser.parse(it).mapToItem(listId).toSet()
                                    sendCommand.invoke(ListAPICommand.UpdateWithItems(items))
                                }
                            )
                            .disposeIn(disposeBag)
                    }
                    state to listOf(effect)
                } catch (e: Exception) {
                    Log.warn("Error reading cache: ${e.message}")
                    state to listOf()
                }
            }
        }
    }

}
