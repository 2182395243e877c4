/*
 * Static logger that filters messages against one shared severity threshold and writes the ones
 * that pass either to standard output or to Android Logcat. Each is prefixed with the calling
 * class, method, line and thread. Every public overload funnels into a log method that compares
 * its level with the static level field, then into performLog, which builds the prefix and
 * dispatches by level. Lower numbers are more severe, so a message is written only when its level
 * is at or below the threshold. The format and lambda overloads put off building the text until
 * the level check passes.
 */
package fi.selbenix.common;

import io.sentry.android.core.SentryLogcatAdapter;

@SuppressWarnings("WeakerAccess")
public class Log {
    public interface LogMessage {
        String message();
    }

    public static class Level {
        public static final int ERROR = 2;
        public static final int WARN = 3;
        public static final int INFO = 4;
        public static final int DEBUG = 5;
        public static final int VERBOSE = 6;
    }

    /**
     * Threshold shared by all callers; with the default WARN (3), ERROR (2) and WARN messages are
     * written while INFO (4), DEBUG and VERBOSE are dropped.
     */
    public static int level = Level.WARN;

    /*
     When true, messages are printed to standard output instead of Logcat.
     */
    public static boolean useDefaultJavaLogging = false;

    public static void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public static void error(String message) {
        log(Level.ERROR, message, null);
    }

    public static void info(String message) {
        log(Level.INFO, message, null);
    }

    public static void verbose(String message) {
        log(Level.VERBOSE, message, null);
    }

    public static void warn(String message) {
        log(Level.WARN, message, null);
    }

    /**
     * With both message and throwable null the text becomes "(null)"; with only a throwable,
     * message stays null and performLog replaces it with the stack trace.
     */
    public static void log(int level, String message, Throwable throwable) {
        if (message == null && throwable == null) {
            message = "(null)";
        }
        if (level > Log.level) {
            return;
        }

        performLog(level, message, throwable, 0);
    }

    /**
     * The level is checked before String.format so no formatting work is spent on a message that
     * would be dropped.
     */
    public static void debug(String message, Object... args) {
        if (!isDebug()) {
            return;
        }
        log(Level.DEBUG, String.format(message, args), null);
    }

    public static void error(Throwable throwable) {
        log(Level.ERROR, null, throwable);
    }

    public static void info(String message, Object... args) {
        if (level < Level.INFO) {
            return;
        }
        log(Level.INFO, String.format(message, args), null);
    }

    public static void verbose(String message, Object... args) {
        if (level > Level.VERBOSE) {
            return;
        }
        log(Level.VERBOSE, String.format(message, args), null);
    }

    public static void warn(String message, Object... args) {
        if (level < Level.WARN) {
            return;
        }
        log(Level.WARN, String.format(message, args), null);
    }

    public static void error(String message, Throwable throwable) {
        log(Level.ERROR, message, throwable);
    }

    public static void debug(Throwable throwable) {
        log(Level.DEBUG, null, throwable);
    }

    public static void error(LogMessage logLambda) {
        log(Level.ERROR, logLambda);
    }

    public static void info(LogMessage logLambda) {
        log(Level.INFO, logLambda);
    }

    /**
     * stackExtraOffset adds to the frame depth performLog reads, for callers that reach this
     * method through extra wrapper methods of their own.
     */
    public static void log(int level, String message, Throwable throwable, int stackExtraOffset) {
        if (message == null && throwable == null) {
            message = "(null)";
        }
        if (level > Log.level) {
            return;
        }
        performLog(level, message, throwable, stackExtraOffset);
    }

    public static void verbose(LogMessage logLambda) {
        log(Level.VERBOSE, logLambda);
    }

    public static void warn(String message, Throwable throwable) {
        log(Level.WARN, message, throwable);
    }

    public static void debug(LogMessage logLambda) {
        log(Level.DEBUG, logLambda);
    }

    public static void warn(Throwable throwable) {
        log(Level.WARN, null, throwable);
    }

    public static void warn(LogMessage logLambda) {
        log(Level.WARN, logLambda);
    }

    /**
     * A null lambda is ignored without output, and message() is only invoked after the level test
     * passes, so its text is never built for dropped levels.
     */
    private static void log(int level, LogMessage message) {
        if (message == null) {
            return;
        }
        if (level > Log.level) {
            return;
        }
        performLog(level, message.message(), null, 0);
    }

    /**
     * Used only on the standard-output path; any value outside the five constants prints as
     * UNKNOWN.
     */
    private static String getLevelDescription(int level) {
        switch (level) {
            case Level.VERBOSE:
                return "VERBOSE";
            case Level.DEBUG:
                return "DEBUG";
            case Level.INFO:
                return "INFO";
            case Level.WARN:
                return "WARN";
            case Level.ERROR:
                return "ERROR";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * True at DEBUG or VERBOSE, the thresholds at which debug messages pass the filter.
     */
    public static boolean isDebug() {
        return level >= Level.DEBUG;
    }

    public static boolean isVerbose() {
        return level >= Level.VERBOSE;
    }

    private static void performLog(int level, String message, Throwable throwable, int stackExtraOffset) {
        // The fixed depth 5 skips the frames of the stack capture, performLog, one log overload
        // and one level method such as warn; each extra layer between the caller and those needs
        // one more through stackExtraOffset.
        StackTraceElement myStack = Thread.currentThread().getStackTrace()[5 + stackExtraOffset];
        String className = myStack.getClassName();
        String methodName = myStack.getMethodName();
        int lineNumber = myStack.getLineNumber();
        String myThreadName = Thread.currentThread().getName();
        String stackData = "[" + className + "." + methodName + ":" + lineNumber + " (" + myThreadName + ")]";
        if (throwable != null) {
            String newStackTrace;
            // If the Android helper throws a RuntimeException, the throwable's toString is used
            // instead, which keeps only its class and message.
            try {
                newStackTrace = android.util.Log.getStackTraceString(throwable);
            } catch (RuntimeException e) {
                newStackTrace = throwable.toString();
            }
            if (message == null) {
                message = newStackTrace;
            } else {
                message += ", " + newStackTrace;
            }
        }
        message = stackData + " " + message;

        if (useDefaultJavaLogging) {
            System.out.println(getLevelDescription(level) + " " + message);
            return;
        }

        // ERROR and WARN go through Sentry's Logcat adapter, lower levels straight to
        // android.util.Log, all under the same tag; a level outside the constants falls to default
        // and writes nothing.
        switch (level) {
            case Level.ERROR:
                SentryLogcatAdapter.e("RICHIE", message);
                break;
            case Level.WARN:
                SentryLogcatAdapter.w("RICHIE", message);
                break;
            case Level.INFO:
                android.util.Log.i("RICHIE", message);
                break;
            case Level.DEBUG:
                android.util.Log.d("RICHIE", message);
                break;
            case Level.VERBOSE:
                android.util.Log.v("RICHIE", message);
                break;
            default:
                break;
        }
    }
}
