/*
 * Pairs an AppSet API client with a single storage instance for the process, which is created on
 * first use from the application context.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

public final class zzr {
    public final zzp zza;
    public final zzl zzb;

    public zzr(Context context) {
        this.zza = new zzp(context, GoogleApiAvailabilityLight.zza);
        zzl storage;
        // lazily create the shared storage instance
        synchronized (zzl.class) {
            if (zzl.zza == null) {
                // Locking on the class keeps concurrent constructors from creating two instances,
                // and the application context outlives any single component's context.
                zzl.zza = new zzl(context.getApplicationContext());
            }
            storage = zzl.zza;
        }
        this.zzb = storage;
    }
}
