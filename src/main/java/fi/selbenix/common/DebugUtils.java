package fi.selbenix.common;

import android.graphics.Rect;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DebugUtils {
    private static Map<String, Long> sStartTimes;

    public static void printMemoryUse() {
        printMemoryUse(5);
    }

    public static void printStackTrace() {
        printStackTrace(5);
    }

    /**
     * Logs memory usage statistics to the specified log level.
     */
    public static void printMemoryUse(int logLevel) {
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1048576;
        long maxMemory = runtime.maxMemory() / 1048576;
        long availableMemory = maxMemory - usedMemory;
        Log.log(logLevel, "Used memory: " + usedMemory + " MB, max heap size: " + maxMemory + " MB, available heap size: " + availableMemory + " MB", null);
    }

    /**
     * Logs a stack trace of the current thread.
     */
    public static void printStackTrace(int logLevel) {
        StackTraceElement[] fullStackTrace = new Throwable().getStackTrace();
        StackTraceElement[] stackTrace = Arrays.copyOfRange(fullStackTrace, 1, fullStackTrace.length);
        Log.log(logLevel, "--- Begin stack trace ---", null);
        for (StackTraceElement traceFrame : stackTrace) {
            Log.log(logLevel, traceFrame.toString(), null);
        }
        Log.log(logLevel, "--- End stack trace ---", null);
    }

    /**
     * Starts a timer with a named token for use when measuring execution durations and performance.
     *
     * @param token name of the timer to start. Must be unique.
     */
    public static void startDurationTimer(String token) {
        if (sStartTimes == null) {
            sStartTimes = new HashMap<>();
        }
        sStartTimes.put(token, new Date().getTime());
    }

    /**
     * Ends a timer with a name that was previously used to start a timer and logs the duration.
     *
     * @param token name of the timer to end.
     */
    public static void endDurationTimer(String token) {
        if (sStartTimes == null || !sStartTimes.containsKey(token)) {
            Log.warn("Timer not started for token: " + token);
            return;
        }

        long now = new Date().getTime();
        long before = sStartTimes.get(token);
        long duration = now - before;
        sStartTimes.remove(token);

        Log.log(5, "Duration (" + token + "): " + String.format(Locale.ROOT, "%.3f", (double) duration / 1000), null, 1);
    }

    public static void printContentsOfDirectory(final File path) {
        if (!path.exists()) {
            Log.warn("Directory '" + path.getPath() + "' does not exist.");
            return;
        }

        for (File file : path.listFiles()) {
            if (file.isDirectory()) {
                Log.debug(file.getAbsolutePath() + "/");
                printContentsOfDirectory(file);
            } else {
                Log.debug(file.getAbsolutePath() + ": " + file.length());
            }
        }
    }

    public static String rectString(Rect r) {
        return "{ x: " + r.left + ", y: " + r.top + ", w: " + r.width() + ", h: " + r.height() + " }";
    }
}
