package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.standalone.R

/**
 * Tells the user how a restore of purchases went. The restore that the app starts by itself at launch is not
 * reported.
 */
class SubscriptionRestoreUiNotifier(private val automaticIapRestorer: AutomaticIapRestorer?) {
    fun notifyUserIfNeeded(inAppPurchaseDescriptions: InAppPurchaseDescriptions?, failed: Boolean) {
        if (automaticIapRestorer?.restoringPaywallPurchasesAutomatically == true) {
            automaticIapRestorer.restoringPaywallPurchasesAutomatically = false
            return
        }
        val message = when {
            failed -> R.string.ui_detail_error_restore
            inAppPurchaseDescriptions?.subscriptions?.isNotEmpty() == true -> R.string.ui_subscription_restored
            else -> R.string.ui_no_subscription_to_restore
        }
        Provider.static.toastPoster.post(Provider.static.localeContext.getString(message), Toast.LENGTH_LONG)
    }
}
