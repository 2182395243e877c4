package fi.selbenix.common.coroutines

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

public fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> {
    return async { block() }
}

public fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    return launch { block() }
}

public fun <T> runBlockingWithOuterScope(block: suspend CoroutineScope.() -> T): T {
    val emptyContext = EmptyCoroutineContext
    return runBlocking(emptyContext) { block() }
}

/**
 * Abstraction of withContext() scope function call, allowing to create a new coroutine context
 * out of bare existing Executor, instead of giving it an existing Dispatcher or an EventLoop.
 *
 * This could be used when a particular Executor needs to be used, or re-used in order to control
 * coroutine context thread affinity.
 *
 * @param executor - existing Java's Executor we'd like to use in context
 * @param function - main suspension function we'd like to call in new context
 * @return returned object from the supplied function
 */
public suspend fun <T> withExecutorContext(executor: Executor, function: suspend CoroutineScope.() -> T): T =
    withContext(executor.asCoroutineDispatcher()) {
        function()
    }

public suspend fun <T> withOuterScopeContext(context: CoroutineContext,
                                             function: suspend CoroutineScope.() -> T): T =
    withContext(context) {
        function()
    }
