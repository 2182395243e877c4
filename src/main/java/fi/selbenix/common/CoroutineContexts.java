package fi.selbenix.common;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcherImpl;

public final class CoroutineContexts {

    public final static CoroutineContexts INSTANCE = new CoroutineContexts();

    @NonNull private final static CoroutineDispatcher cpu;
    @NonNull private final static CoroutineDispatcher cpuPool;
    @NonNull private final static CoroutineDispatcher network;
    @NonNull private final static CoroutineDispatcher fs;
    @NonNull private final static CoroutineContext main;

    static {
        ExecutorPool pool = ExecutorPool.INSTANCE;

        cpu = new ExecutorCoroutineDispatcherImpl(pool.getCpuExecutor());
        cpuPool = new ExecutorCoroutineDispatcherImpl(pool.getCpuPoolExecutor());
        fs = new ExecutorCoroutineDispatcherImpl(pool.getFsExecutor());
        network = new ExecutorCoroutineDispatcherImpl(pool.getNetworkCpuPool());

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
