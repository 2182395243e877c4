/*
 * Binder callback that receives the app set ID result from the service and completes the held
 * task. It handles only transaction 1. That transaction carries an optional Status and then an
 * optional ID parcelable, each preceded by a presence flag. It sets either the result or an
 * ApiException built from the status.
 */
package com.google.android.gms.internal.appset;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class zzo extends Binder implements IInterface {
    public final TaskCompletionSource zza;

    public zzo(TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
        attachInterface(this, "com.google.android.gms.appset.internal.IAppSetIdCallback");
    }

    public final IBinder asBinder() {
        return this;
    }

    public final boolean onTransact(int code, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 lie outside the user transaction range and go to Binder's own
        // handling; user codes must carry this callback's interface token.
        if (code > 16777215) {
            if (super.onTransact(code, parcel, reply, flags)) {
                return true;
            }
        } else {
            parcel.enforceInterface(getInterfaceDescriptor());
        }
        if (code != 1) {
            return false;
        }
        // Each parcelable is preceded by an int flag where 0 means null, matching the 1 the
        // request side writes before its parcelable.
        Status status = (Status) (parcel.readInt() == 0 ? null : Status.CREATOR.createFromParcel(parcel));
        com.google.android.gms.appset.zzc idParcel = (com.google.android.gms.appset.zzc) (parcel.readInt() == 0 ? null
                : com.google.android.gms.appset.zzc.CREATOR.createFromParcel(parcel));
        AppSetIdInfo appSetIdInfo = null;
        if (idParcel != null) {
            appSetIdInfo = new AppSetIdInfo(idParcel.zza, idParcel.zzb);
        }
        // A status code of 0 or below completes the task with the info, which stays null if no ID
        // parcelable was sent; any positive code fails the task.
        if (status.zzc <= 0) {
            this.zza.setResult(appSetIdInfo);
        } else {
            this.zza.setException(new ApiException(status));
        }
        return true;
    }
}
