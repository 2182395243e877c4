/*
 * Turns on StrictMode with every thread and VM check logged. Thread violations also flash the
 * screen, and more than one live IssueReadingActivity is reported.
 */
package fi.selbenix.maggio.reader.util;

import android.os.StrictMode;

import fi.selbenix.maggio.reader.IssueReadingActivity;

public class PlatformUtils {
    private PlatformUtils() {
    }

    public static void enableStrictMode() {
        StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog();
        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog();

        threadPolicyBuilder.penaltyFlashScreen();

        vmPolicyBuilder.setClassInstanceLimit(IssueReadingActivity.class, 1);

        // setThreadPolicy applies only to the calling thread, while the VM policy covers the whole
        // process.
        StrictMode.setThreadPolicy(threadPolicyBuilder.build());
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }
}
