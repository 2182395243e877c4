/*
 * Builds coroutine dispatchers once, at class initialization, from the shared ExecutorPool's CPU,
 * CPU pool, file-system and network executors, and takes the main coroutine context from Scopes.
 * The static fields and the getters on INSTANCE return the same objects, so Java callers can use
 * either.
 */
package fi.selbenix.common;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class CoroutineContexts {

    public final static CoroutineContexts INSTANCE = new CoroutineContexts();

    @NonNull public final static CoroutineDispatcher cpu;
    @NonNull public final static CoroutineDispatcher cpuPool;
    @NonNull public final static CoroutineDispatcher network;
    @NonNull public final static CoroutineDispatcher fs;
    @NonNull public final static CoroutineContext main;

    static {
        // The first use of this class initializes ExecutorPool and Scopes through these calls.
        ExecutorPool pool = ExecutorPool.INSTANCE;

        cpu = ExecutorsKt.from(pool.getCpuExecutor());
        cpuPool = ExecutorsKt.from(pool.getCpuPoolExecutor());
        fs = ExecutorsKt.from(pool.getFsExecutor());
        // The network dispatcher wraps getNetworkCpuPool().
        network = ExecutorsKt.from(pool.getNetworkCpuPool());

        main = Scopes.INSTANCE.getMain().getCoroutineContext();
    }

    private CoroutineContexts() {
    }

    @NonNull
    public final CoroutineDispatcher getCpu() {
        return cpu;
    }

    @NonNull
    public final CoroutineDispatcher getCpuPool() {
        return cpuPool;
    }

    @NonNull
    public final CoroutineDispatcher getFs() {
        return fs;
    }


    @NonNull
    public final CoroutineDispatcher getNetwork() {
        return network;
    }

    @NonNull
    public final CoroutineContext getMain() {
        return main;
    }
}
