package fi.selbenix.common.async;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.interfaces.RunnableQueueFactory;
import fi.selbenix.common.utils.AndroidVersionUtils;

/**
 * Handler-based implementation of {@link fi.selbenix.common.interfaces.RunnableQueue}
 *
 * This is to facilitate {@link Handler} be used in environments expecting {@link fi.selbenix.common.interfaces.RunnableQueue}.
 *
 * Use {@link #newQueue()} or {@link #newMainThreadQueue()} to get a usable queue.
 */
public class RunnableHandlerQueue implements RunnableQueue, RunnableQueueFactory {
    private Handler mHandler;

    @Override
    public RunnableQueue newMainThreadQueue() {
        RunnableHandlerQueue q = new RunnableHandlerQueue();
        q.mHandler = new Handler(Looper.getMainLooper());
        return q;
    }

    @Override
    public RunnableQueue newQueue() {
        RunnableHandlerQueue q = new RunnableHandlerQueue();
        q.mHandler = AndroidVersionUtils.currentLooperHandler();
        return q;
    }

    @Override
    public void post(Runnable runnable) {
        if (null == mHandler) {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }

        mHandler.post(runnable);
    }

    @Override
    public void postDelayed(long delayMs, Runnable runnable) {
        if (null == mHandler) {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }

        mHandler.postDelayed(runnable, delayMs);
    }
}
