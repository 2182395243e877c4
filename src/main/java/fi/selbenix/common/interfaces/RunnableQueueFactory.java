package fi.selbenix.common.interfaces;

public interface RunnableQueueFactory {
    /**
     * Creates and returns a queue where the next runnable is started only after the current one
     * exits. Will execute the runnable in another thread.
     *
     * @return A runnable queue for serializing tasks in background thread.
     */
    RunnableQueue newQueue();

    /**
     * Creates and returns a queue where the next runnable is started only after the current one
     * exits. Will execute the runnable on main thread.
     *
     * @return A runnable queue for serializing tasks in main thread.
     */
    RunnableQueue newMainThreadQueue();
}
