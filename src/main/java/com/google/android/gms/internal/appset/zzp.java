/*
 * GoogleApi entry point for the AppSet API. The shared zzc descriptor ties the API name to the zzn
 * client builder and a client key. Each instance keeps the context and availability helper it was
 * given and uses default settings with no options.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Api$ApiOptions;
import com.google.android.gms.common.api.Api$ClientKey;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApi$Settings;

public final class zzp extends GoogleApi {
    public static final Api zzc = new Api("AppSet.API", new zzn(), new Api$ClientKey());
    public final Context zzd;
    public final GoogleApiAvailabilityLight zze;

    public zzp(Context context, GoogleApiAvailabilityLight googleApiAvailabilityLight) {
        super(context, zzc, Api$ApiOptions.NO_OPTIONS, GoogleApi$Settings.DEFAULT_SETTINGS);
        this.zzd = context;
        this.zze = googleApiAvailabilityLight;
    }
}
