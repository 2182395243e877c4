/*
 * Triggers a purchase restore at most once per instance and raises a public flag that marks the
 * restore as automatic; nothing here clears it.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically = false
    private var automaticPaywallPurchasesRestorePerformed = false

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        // Only restored automatically once.
        if (automaticPaywallPurchasesRestorePerformed) return

        automaticPaywallPurchasesRestorePerformed = true
        // Set before the restore call, so the flag is already true while restorePurchases runs.
        restoringPaywallPurchasesAutomatically = true

        purchaseManager.restorePurchases()
    }
}
