/*
 * Collects paywall state (free articles left, subscription products, user, access text and restore
 * flag) into one JSON object and pushes it into the paywall web page. It does this by evaluating a
 * richie.paywall.setContext call. updateContext is the entry point, and each private helper builds
 * one section of the object.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.login.LoginStateProvider
import org.json.JSONArray
import org.json.JSONObject

class PaywallHtmlContext {

    companion object {
        private fun iapProductsJson(
            products: Collection<SimpleIapProduct>,
            iapContext: PaywallIapContext?
        ): JSONObject {
            val subscriptionProducts = JSONObject()
            val productDicts = JSONArray()
            for (product in products) {
                val productJson = JSONObject()
                productJson.put("identifier", product.id)

                // The price comes from the billing context when one is given and it knows the
                // product; otherwise the price key is left out.
                val inAppBillingProduct = iapContext?.productForIdentifier(product.id)
                inAppBillingProduct?.price?.let { productJson.put("price", it) }

                val state = when (product.state) {
                    // An unknown state is sent as an empty string rather than omitted.
                    SimpleIapProduct.State.UNKNOWN -> ""
                    SimpleIapProduct.State.PURCHASING -> "purchasing"
                    SimpleIapProduct.State.PURCHASED -> "purchased"
                    SimpleIapProduct.State.PURCHASE_ERROR -> "purchaseError"
                }
                productJson.put("state", state)
                productDicts.put(productJson)
            }
            subscriptionProducts.put("subscription_products", productDicts)
            return subscriptionProducts
        }

        private fun passContextToWebView(webViewWrapper: MraidWebViewWrapper, context: JSONObject) {
            // JSONObject's string form is a JSON literal, which is also a valid JavaScript object
            // expression, so it can be inlined directly into the call.
            val code = "richie.paywall.setContext($context);"
            webViewWrapper.evaluateJavascript(code)
        }

        private fun userJson(loginStateProvider: LoginStateProvider?): JSONObject? {
            // A logged-out user yields null. With no provider at all, or with no userName, the
            // result is null too. Otherwise the same name fills both username and display_name.
            if (loginStateProvider != null && !loginStateProvider.isUserLoggedIn) return null

            val user = loginStateProvider?.userName?.let { name ->
                val json = JSONObject()
                json.put("username", name)
                json.put("display_name", name)
                json
            }
            return user
        }

        fun updateContext(
            mraidWebViewWrapper: MraidWebViewWrapper,
            numberOfRemainingFreeArticles: Int,
            subscriptionProducts: Collection<SimpleIapProduct>,
            accessInformation: String,
            loginStateProvider: LoginStateProvider?,
            isRestoring: Boolean,
            iapContext: PaywallIapContext?
        ) {
            val context = JSONObject()

            val paywall = JSONObject()
            paywall.put("free_articles_left", numberOfRemainingFreeArticles)
            context.put("paywall", paywall)

            context.put("iap_products", iapProductsJson(subscriptionProducts, iapContext))

            // org.json's put with a null value removes the key, so the context has no user entry
            // when userJson returns null.
            context.put("user", userJson(loginStateProvider))
            context.put("news_access", accessInformation)
            context.put("client_updates_iap_price", true)

            // restore_state is added only while restoring; otherwise the key is absent.
            if (isRestoring) {
                context.put("restore_state", "restoring")
            }

            passContextToWebView(mraidWebViewWrapper, context)
        }
    }

}
