package fi.selbenix.common;

import android.os.Looper;

public class Assertions {
    /**
     * Whether the process was built as a debug build or not. Must be set
     * by the application for correct behaviour.
     */
    private static boolean sDebugBuild = false;
    private static AssertionCallback sAssertionCallback;
    /**
     * Globally enable or disable threading assertions.
     */
    public static boolean threadingAssertionsEnabled = true;

    /**
     * Asserts that the currently executing code is running on the apps's
     * main thread.
     */
    public static void assertMainThread() {
        if (!threadingAssertionsEnabled) return;

        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be the main thread, was " +
                    Thread.currentThread().getName());
        }
    }

    /**
     * Asserts that the currently executing code is not running on the apps's
     * main thread.
     */
    public static void assertNotMainThread() {
        if (!threadingAssertionsEnabled) return;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new AssertionError("THREADING ASSERTION FAILURE! Expected current thread to be NOT the main thread, was " +
                    Thread.currentThread().getName());
        }
    }

    /**
     * Asserts that <code>value</code> is <code>true</code>.
     * <p>
     * In debug builds this will throw an <code>AssertionError</code> on
     * failure. In release builds this will log the error but not throw
     * an exception.
     */
    public static void assertTrue(boolean value) {
        if (!value) {
            AssertionError e = new AssertionError();
            if (sDebugBuild) {
                throw e;
            } else {
                Log.error("Assertion failure at: " + Thread.currentThread().getStackTrace()[3].toString());
                if (sAssertionCallback != null) {
                    sAssertionCallback.onAssertionFailure(e);
                }
            }
        }
    }

    /**
     * Sets the <code>AssertionCallback</code> to be called when a non-fatal
     * assertion is triggered (e.g. in a release build).
     *
     * @param callback the assertion callback
     */
    public static void setAssertionCallback(AssertionCallback callback) {
        sAssertionCallback = callback;
    }

    /**
     * Enables or disables debugging features (such as strict assertions).
     *
     * @param enabled <code>true</code> to enable debug features; <code>false</code> otherwise.
     */
    public static void setDebugBuild(boolean enabled) {
        sDebugBuild = enabled;
    }

    public interface AssertionCallback {
        void onAssertionFailure(AssertionError error);
    }
}
