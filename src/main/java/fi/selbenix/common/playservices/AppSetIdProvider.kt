/*
 * Fetches the Play services app set ID and scope as a Single that never fails. A failed lookup or
 * any error becomes an empty AppSetInfo, and the result is delivered on UiScheduler.scheduler.
 */
package fi.selbenix.common.playservices

import android.content.Context

import com.google.android.gms.appset.AppSet

import fi.selbenix.common.rx.UiScheduler
import io.reactivex.Single

object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single.create<AppSetInfo> { emitter ->
            val client = AppSet.getClient(context)

            client.appSetIdInfo
                .addOnSuccessListener { appSetIdInfo ->
                    emitter.onSuccess(AppSetInfo(
                        identifier = appSetIdInfo.id,
                        scope = appSetIdInfo.scope
                    ))
                }
                .addOnFailureListener {
                    // Failure is turned into success, so subscribers need no error handler.
                    emitter.onSuccess(AppSetInfo.empty())
                }
        }.onErrorReturn {
            AppSetInfo.empty()
        }.observeOn(UiScheduler.scheduler)
    }
}
