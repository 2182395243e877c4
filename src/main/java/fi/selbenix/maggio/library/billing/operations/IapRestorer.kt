/*
 * Restores in-app purchases through the purchase manager when the news paywall is enabled, and
 * otherwise shows a long toast with a localized restore error. The locale context is taken from
 * the provider once, at construction, and is used only for that message.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class IapRestorer(private val isNewsPaywallEnabled: Boolean, private val purchaseManager: PurchaseManager?) {
    private val localeContext: LocaleContext

    init {
        localeContext = Provider.static.localeContext
    }

    fun restorePurchases(activity: Activity) {
        if (isNewsPaywallEnabled) {
            // Nothing happens when no purchase manager was given.
            purchaseManager?.restorePurchases()
        } else {
            showRestoreError(this, activity)
        }
    }

    companion object {
        private fun showRestoreError(restorer: IapRestorer, context: Context) {
            Toast.makeText(context, restorer.localeContext.getString(R.string.ui_detail_error_restore), Toast.LENGTH_LONG).show()
        }
    }
}
