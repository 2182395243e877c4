package fi.selbenix.common.rx;

import fi.selbenix.common.Log;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;

public final class RxJavaUtils {

    // Installs a global RxJava error handler for errors that could not be delivered to a subscriber.
    public static final void setUndeliverableExceptionHandler() {
        try {
                RxJavaPlugins.setErrorHandler(e -> {
                    if (e instanceof UndeliverableException) {
                        // unwrap so the original exception is handled below
                        e = e.getCause();
                    }
                    if (e instanceof IOException) {
                        // ignored
                        return;
                    }
                    if (e instanceof InterruptedException) {
                        // ignored
                        return;
                    }
                    if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                        // pass on to the thread's uncaught exception handler
                        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
                        if (uncaughtExceptionHandler != null)
                            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
                        return;
                    }
                    Log.warn(e);
                });
        }
            catch (Throwable ex) {
            }
        }
}
