/*
 * Wraps another executor so that cancel() stops work. Tasks submitted after cancellation are
 * dropped, and tasks already queued check the flag again before running.
 */
package fi.selbenix.common;

import java.util.concurrent.Executor;

public class CancelableExecutor implements Executor {
    private boolean mCanceled;
    private final Executor mExecutor;

    public CancelableExecutor(Executor executor) {
        mExecutor = executor;
    }

    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void execute(final Runnable command) {
        if (mCanceled) return;

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again here so that tasks queued before cancel() but not yet started are
                // skipped.
                if (mCanceled) return;
                command.run();
            }
        });
    }
}
