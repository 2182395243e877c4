package fi.selbenix.maggio.library.billing.operations

import com.android.billingclient.api.BillingResult

/**
 * Result of the status of the pre-check to try and determine what kind of purchase
 * it is needed to make
 */
enum class PurchasePreCheckResult(val value: Int) {

    //
    // Response From The Billing Library
    //
    OK(0),
    CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),

    FAILED(-100)
    ;

    companion object {
        private val map = values().associateBy(PurchasePreCheckResult::value)
        private fun fromInt(value: Int) = map[value] ?: FAILED

        fun preCheckPurchaseResult(billingResult: BillingResult?) : PurchasePreCheckResult {
            return billingResult?.let { fromInt(it.responseCode) } ?: FAILED
        }
    }
}
