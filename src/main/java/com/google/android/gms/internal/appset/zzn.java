/*
 * Builds the AppSet client: buildClient$1 returns a zzd made from the given context, looper,
 * settings and callbacks, passing 300 as a fixed argument.
 */
package com.google.android.gms.internal.appset;

import android.content.Context;
import android.os.Looper;

import androidx.core.view.inputmethod.EditorInfoCompat;

import com.google.android.gms.common.api.Api$Client;
import com.google.android.gms.common.api.internal.zabq;
import com.google.android.gms.common.internal.ClientSettings;

public final class zzn extends EditorInfoCompat {
    @Override
    public final Api$Client buildClient$1(Context context, Looper looper, ClientSettings clientSettings, Object options, zabq connectionCallbacks, zabq connectionFailedListener) {
        return new zzd(context, looper, 300, clientSettings, connectionCallbacks, connectionFailedListener);
    }
}
