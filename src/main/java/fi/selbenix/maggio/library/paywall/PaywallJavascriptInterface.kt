/*
 * Receives messages posted from a paywall web page through the WebView JavaScript bridge and
 * forwards them to a Listener. postMessage parses the JSON, picks the action from its name, reads
 * the payload, and posts the listener call to the main-thread Handler, because bridge methods are
 * not called on the UI thread. Malformed JSON and missing fields are logged as errors and dropped;
 * unknown names are logged as warnings.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

class PaywallJavascriptInterface(private val listener: Listener) {
    private val handler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onSignIn(email: String, userToken: String)

        fun onStartPurchase(productIdentifier: String)

        fun onRestorePurchases()
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val messageObject = JSONObject(json)

            // A missing name throws JSONException, which the catch below logs.
            when (messageObject["name"]) {
                "did_sign_in" -> {
                    val payloadObject = messageObject.getJSONObject("payload")
                    val email = payloadObject.getString("email")
                    val userToken = payloadObject.getString("userToken")

                    handler.post { listener.onSignIn(email, userToken) }
                }

                "purchase_iap" -> {
                    // Here the payload is a plain string holding the product identifier, unlike
                    // the object that sign-in sends.
                    val payloadObject = messageObject.getString("payload")

                    handler.post { listener.onStartPurchase(payloadObject) }
                }

                "restore_purchases" -> {
                    handler.post { listener.onRestorePurchases() }
                }

                else -> Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }
}
