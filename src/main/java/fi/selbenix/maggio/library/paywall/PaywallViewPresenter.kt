/*
 * Contract for showing the paywall for an edition when required, with optional string extras and
 * completion handle.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.RequestCompletable

interface PaywallViewPresenter {
    fun showPaywallViewIfNeeded(
        edition: Edition,
        extras: Map<String, String> = emptyMap(),
        completable: RequestCompletable? = null,
    )
}
