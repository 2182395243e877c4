package fi.selbenix.common.interfaces;

/**
 * Simple interface that can be used in dependency injection to create and use a queue where
 * "simple" runnables that need to be executed asynchronously can be fed to.
 *
 * This makes it possible to abstract away the details so that the same environment agnostic code
 * can be used in both production and testing environments.
 */
public interface RunnableQueue {
    /**
     * Pushes a runnable to the queue so that it will be executed in another thread/runloop as
     * configured.
     *
     * If the runnable throws, well, what happens is implementation specific. Many situations will
     * crash the application, and if it is essential to protect against "external" failure then
     * the runnable may want to capture the error and deliver it through a normal error handling
     * in a safe manner.
     *
     * @param runnable Objects that have Runnable interface are the units of work that are added
     *                 to the queue.
     */
    void post(final Runnable runnable);

    /**
     * Pushes a runnable to the queue like `post()` would, but doesn't execute it until at least
     * `delayMillis` has been elapsed (all queued items preceding this runnable will be executed
     * by the time of execution).
     *
     * Note, however, that the delay itself is implementation specific. It is designed to ensure a
     * minimum amount of delay has elapsed. The actual time when the runnable is executed is not
     * guaranteed.
     *
     * @param delayMillis The minimum desired delay in milliseconds.
     * @param runnable Objects that have Runnable interface are the units of work that are added
     *                 to the queue.
     */
    void postDelayed(final long delayMillis, final Runnable runnable);
}
