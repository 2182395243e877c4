package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;

/**
 * Hands the system actions that MRAID ads ask for (open a URL, dial, play a video) to the system.
 */
final class MraidSystemEvents {
    private MraidSystemEvents() {
    }

    /**
     * Opens a URL. Web URLs open in a custom tab, or in the default browser when the target is "browser";
     * other schemes (mailto:, sms:, ...) go to the app that handles them.
     */
    static void openUrl(@NonNull String url, @Nullable String target, @NonNull Context context) {
        Log.debug("Opening url: " + url + ", target: " + target);
        boolean isWebUrl = url.startsWith("http:") || url.startsWith("https:");
        if (!isWebUrl) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
        } else if ("browser".equals(target)) {
            CommonIntentLauncher.openUrlInExternalBrowser(url, context);
        } else {
            CommonIntentLauncher.openUrl(url, context);
        }
    }

    static void openPhoneDialer(@NonNull String url, @NonNull Context context) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    static void playVideo(@NonNull String url, @NonNull Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent, context);
    }

    private static void startActivity(Intent intent, Context context) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        CommonIntentLauncher.INSTANCE.launchIntent(intent, context);
    }
}
