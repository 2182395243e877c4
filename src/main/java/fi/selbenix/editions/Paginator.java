package fi.selbenix.editions;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Iterator for [Edition]s. If there are more items to be fetched, calling
 * the [next] method should trigger a network request. If there are no more [Edition]s to be
 * fetched, a failure should be passed to the callback with a
 * [kotlin.collections.NoSuchElementException] exception.
 */
public interface Paginator {
    /**
     * Move to the next page, make a call to fetch the next [Edition]s
     *
     * @param callback the closure to run when the task completes. If the task succeeded,
     * the [Paginator] object, containing pointers to the next page will be returned. On failure
     * though, one of the following [Error]s might be returned:
     * - [kotlin.collections.NoSuchElementException], if there are no more [Paginator]s in the
     *   chain
     * - [InvalidPaginatorException], if a [Paginator] must go through this method only once
     */
    void next(Function1<? super Result<Page>, Unit> callback);
}
