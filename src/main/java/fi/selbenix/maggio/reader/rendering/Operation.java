/*
 * Serves as the base for background rendering tasks that run as Runnables. run calls the
 * subclass's doOperation once and reports its OperationResults to the registered Listener, either
 * as a result or as an error. Cancellation is a volatile flag checked both before and after the
 * work. A cancel from another thread therefore skips the work if it comes early enough, and
 * otherwise suppresses the callback.
 */
package fi.selbenix.maggio.reader.rendering;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

public abstract class Operation implements Runnable {
    public interface Listener {
        void operationDidFinish(Operation operation, Object result);
        void operationDidFailWithError(Operation operation, Exception error);
    }

    /**
     * Carries either a result or an error. run treats a null error as success, even when result is
     * null.
     */
    public static class OperationResults {
        public Object result;
        public Exception error;

        public OperationResults(Object aResult) {
            result = aResult;
        }

        public OperationResults(Exception anError) {
            error = anError;
        }
    }

    private Listener mListener;
    private Object mUserInfo;

    private boolean mIsRequired;
    /**
     * Volatile so that a cancel call made on another thread is seen by the thread executing run.
     */
    private volatile boolean mIsCancelled;

    public Operation(boolean isRequired) {
        mIsRequired = isRequired;
    }

    @Override
    public void run() {
        OperationResults results;

        if (isCancelled()) {
            return;
        }

        // Any Throwable, including Errors, is wrapped in an Exception so it takes the failure path
        // instead of escaping run. setListener must be called before run, because mListener is
        // used without a null check.
        try {
            results = doOperation();
        } catch (Throwable e) {
            results = new OperationResults(new Exception(e));
        }

        // A cancel that arrives while doOperation is running does not interrupt it. Its outcome is
        // discarded, and neither listener method is called.
        if (!isCancelled()) {
            if (results.error == null) {
                mListener.operationDidFinish(this, results.result);
            } else {
                Log.error("Operation '" + this + "' failed.", results.error);
                mListener.operationDidFailWithError(this, results.error);
            }
        }
    }

    public abstract Issue getIssue();
    public abstract String getIssueID();
    public abstract Page getPage();
    public abstract int getPageIndex();
    public abstract Orientation getOrientation();
    public abstract OperationResults doOperation();

    public abstract int getIntraPagePriority();

    public boolean isRequired() {
        return mIsRequired;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    public Object getUserInfo() {
        return mUserInfo;
    }

    public void setUserInfo(Object anInfo) {
        mUserInfo = anInfo;
    }

    public void setListener(Listener aListener) {
        mListener = aListener;
    }

    @Override
    public String toString() {
        String orientation;
        if (getOrientation() == Orientation.PORTRAIT) {
            orientation = "Portrait";
        } else if (getOrientation() == Orientation.LANDSCAPE) {
            orientation = "Landscape";
        } else {
            orientation = "<invalid>";
        }

        return super.toString() + "{ issueID=" + getIssueID() + ", pageIndex=" + getPageIndex() + ", orientation=" + orientation + ", isCancelled=" + mIsCancelled + " }";
    }
}
