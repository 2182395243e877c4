/*
 * Asks the app set service for an ID. It takes the connected client and a task completion source,
 * then writes a request and a callback binder into a parcel. That parcel goes out as transaction 1
 * on the service binder. The result arrives later through the callback, which completes the task.
 */
package com.google.android.gms.internal.appset;

import android.os.Parcel;

import com.google.android.gms.appset.zza;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

public class zzm implements RemoteCall {
    @Override
    public void accept(Object obj, Object obj2) {
        try {
            BaseGmsClient appSetIdApiClient = (zzd) obj;
            TaskCompletionSource taskCompletionSource = (TaskCompletionSource) obj2;
            zzg appSetIdService = (zzg) appSetIdApiClient.getService();
            zza request = new zza(null, null);
            zzo callbackStub = new zzo(taskCompletionSource);
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService");
            // marks the following parcelable as present
            data.writeInt(1);
            request.writeToParcel(data, 0);
            // The callback stub holds the completion source, so the service's answer completes the
            // task through that binder, not through this reply parcel.
            data.writeStrongBinder(callbackStub);
            Parcel reply = Parcel.obtain();
            try {
                appSetIdService.zza.transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply; the finally block
                // recycles both parcels either way.
                reply.readException();
            } finally {
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions such as RemoteException unchanged even though accept
            // declares none; sneakyThrow never returns, so this throw only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
