/*
 * Maps the outcome of the remote app set ID request. Successful tasks, tasks whose zzd flag is set
 * and failures that are not ApiException pass through unchanged. Status 15 and 43000 become tasks
 * failed with a readable message. Status 17 and 43001 to 43003 fall back to reading the ID from
 * local storage on its executor, and any other code passes through.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.zzw;

public final class zzq implements Continuation {
    public final zzr zza;

    public zzq(zzr appSetIdManager) {
        this.zza = appSetIdManager;
    }

    @Override
    public final Object then(Task task) {
        zzr appSetIdManager = this.zza;
        if (task.isSuccessful() || ((zzw) task).zzd) {
            return task;
        }
        Exception exception = task.getException();
        if (!(exception instanceof ApiException)) {
            return task;
        }
        Status status = ((ApiException) exception).mStatus;
        int statusCode = status.zzc;
        if (statusCode == 15) {
            return Tasks.forException(new Exception("The operation to get app set ID timed out. Please try again later."));
        }
        if (!(statusCode == 43001 || statusCode == 43002 || statusCode == 43003 || statusCode == 17)) {
            return statusCode == 43000 ? Tasks.forException(new Exception("Failed to get app set ID due to an internal error. Please try again later.")) : task;
        }
        // fall back to the locally stored app set ID
        zzl appSetIdStorage = appSetIdManager.zzb;
        // The returned task completes only when zzh, run on the storage's executor, sets this
        // completion source, so the lookup is not done inline here.
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        appSetIdStorage.zze.execute(new zzh(appSetIdStorage, taskCompletionSource));
        return taskCompletionSource.zza;
    }
}
