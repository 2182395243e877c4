/*
 * Turns a callback string from the purchase-flow web view into a typed Callback. It parses the
 * string as a URI, takes the action from the first path segment and the parameters from the query,
 * and wraps both in the matching subclass. Only the maggio-callback scheme is recognised.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

object PurchaseFlowWebViewCallbacks {
    /**
     * Every subclass carries the callback's query parameters, and Unknown always has an empty map.
     */
    sealed class Callback(val params: Map<String, String>) {
        /**
         * url is the whole callback string as received, not a part taken from it.
         */
        class UniversalLink(params: Map<String, String>, val url: String) : Callback(params)

        class Subscribe(params: Map<String, String>) : Callback(params)
        class Register(params: Map<String, String>) : Callback(params)
        class SignIn(params: Map<String, String>) : Callback(params)

        class AskPermission(params: Map<String, String>) : Callback(params)
        class ResetMeter(params: Map<String, String>) : Callback(params)
        class CloseView(params: Map<String, String>) : Callback(params)

        class ReturnToFrontPage(params: Map<String, String>) : Callback(params)

        class Unknown : Callback(mapOf())
    }

    /**
     * Any string that has no path segment, gives no parameter map, uses another scheme or names an
     * unlisted action yields Unknown.
     */
    fun onCallback(callback: String): Callback {
        val parsedArgument = Uri.parse(callback)
        val scheme = parsedArgument.scheme
        val type = parsedArgument.pathSegments.getOrNull(0) ?: return Callback.Unknown()

        val params = parsedArgument.getQueryParameters() ?: return Callback.Unknown()

        // The skip-screen action maps to CloseView, and section becomes a UniversalLink that keeps
        // the raw string.
        return when (scheme) {
            "maggio-callback" -> when (type) {
                "reset-meter" -> Callback.ResetMeter(params)
                "return-to-frontpage" -> Callback.ReturnToFrontPage(params)
                "register" -> Callback.Register(params)
                "iap-subscribe" -> Callback.Subscribe(params)
                "ask-permission" -> Callback.AskPermission(params)
                "skip-screen" -> Callback.CloseView(params)
                "section" -> Callback.UniversalLink(params, callback)
                "sign-in" -> Callback.SignIn(params)
                else -> Callback.Unknown()
            }
            else -> Callback.Unknown()
        }
    }
}
