/*
 * Builds a PurchaseManager only when some product is configured; with nothing to sell it returns
 * null so callers can skip billing.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity

class PurchaseManagerFactory(
    private val singleProductIdentifier: String? = null,
    private val bundleProductIdentifier: String? = null,
    private val subscriptionProductIdentifiers: Array<String>? = null,
) {

    /**
     * A null or empty array counts as no subscriptions. With all defaults this returns null, while
     * only subscription ids ["x"] gives a manager with null single and bundle ids.
     */
    fun create(activity: Activity, events: PurchaseManager.Events): PurchaseManager? {
        if (singleProductIdentifier != null ||
            bundleProductIdentifier != null ||
            !subscriptionProductIdentifiers.isNullOrEmpty()
        ) {
            return PurchaseManager(
                activity,
                singleProductIdentifier,
                bundleProductIdentifier,
                subscriptionProductIdentifiers,
                events
            )
        }
        return null
    }
}
