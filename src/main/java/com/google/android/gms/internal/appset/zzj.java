/*
 * Clears a stored app set ID once it has gone unused past its expiry window. It reads the last-use
 * timestamp from the preferences returned by zzl.zzf for the storage's context. Only when a
 * timestamp exists and the current time is past its expiry does it act. It then removes the ID
 * from those preferences and the timestamp from the preferences named app_set_id_storage, logging
 * each commit that fails.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;
import android.content.SharedPreferences;

import io.sentry.android.core.SentryLogcatAdapter;

public final class zzj implements Runnable {
    public final zzl zza;

    public zzj(zzl storage) {
        this.zza = storage;
    }

    @Override
    public final void run() {
        String message;
        zzl appSetIdStorage = this.zza;
        // -1 marks a missing timestamp and keeps expiryTime at -1, so nothing is cleared when the
        // ID has never been used.
        long lastAppSetIdUseTime = zzl.zzf(appSetIdStorage.zzb).getLong("app_set_id_last_used_time", -1L);
        long expiryTime = -1;
        if (lastAppSetIdUseTime != -1L) {
            // the ID expires 390 days after its last use
            expiryTime = lastAppSetIdUseTime + 33696000000L;
        }
        if (expiryTime != -1 && System.currentTimeMillis() > expiryTime) {
            Context context = appSetIdStorage.zzb;
            SharedPreferences preferences = zzl.zzf(context);
            android.content.SharedPreferences.Editor edit = preferences.edit();
            edit.remove("app_set_id");
            // commit writes synchronously and returns false on failure; a failure is only logged,
            // and the timestamp removal below still runs.
            if (!edit.commit()) {
                String packageName = String.valueOf(context.getPackageName());
                if (packageName.length() != 0) {
                    message = "Failed to clear app set ID generated for App ".concat(packageName);
                } else {
                    message = new String("Failed to clear app set ID generated for App ");
                }
                SentryLogcatAdapter.e("AppSet", message);
            }
            SharedPreferences preferences2 = context.getSharedPreferences("app_set_id_storage", 0);
            if (!preferences2.edit().remove("app_set_id_last_used_time").commit()) {
                String packageName2 = String.valueOf(context.getPackageName());
                SentryLogcatAdapter.e("AppSet", packageName2.length() != 0 ? "Failed to clear app set ID last used time for App ".concat(packageName2) : new String("Failed to clear app set ID last used time for App "));
            }
        }
    }
}
