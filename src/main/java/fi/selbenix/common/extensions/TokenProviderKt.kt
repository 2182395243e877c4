package fi.selbenix.common.extensions

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Helper function for TokenProvider that wraps [TokenProvider.token] into a [Single].
 * The [Single] is subscribed on [ExecutorPool.uiExecutor].
 */
fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger,
): Single<Optional<String?>> {
    return Single.create<Optional<String?>> { emitter ->
        token(reason, trigger) { given: String? ->
            emitter.onSuccess(Optional(given))
        }
    }
    .subscribeOn(Schedulers.from(ExecutorPool.uiExecutor))
}
