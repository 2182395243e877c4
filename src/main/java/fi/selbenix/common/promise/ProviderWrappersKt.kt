/*
 * Turns a current-value wrapper of Optionals into a Single that emits the first non-null value its
 * observable produces.
 */
@file:JvmName("ProviderWrappersKt")

package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import io.reactivex.Single

fun <T : Optional<U>, U> ProviderCurrentValueWrapper<T>.nonNullSingle(): Single<U> {
    return observable
        .filter { it.value != null }
        .take(1)
        .map { it.value!! }
        .singleOrError()
}
