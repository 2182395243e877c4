/*
 * Runs ad-selection JavaScript in an embedded engine and exposes it as plain Kotlin calls. The
 * constructor creates the engine, installs a window object backed by globalParameters, evaluates
 * the script, and then binds the global as to adSelector.getInstance(). Every later method
 * evaluates an expression on as. If creating the engine throws an Error, or after release,
 * jsEngine is null. Methods then skip the script, and those that return a value return null.
 * Exceptions thrown during these calls are logged and swallowed rather than passed to the caller.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) : ISlotAdSelector {
    /**
     * Null if the engine could not be created, and again after release.
     */
    private var jsEngine: JavaScriptEngine?

    init {
        jsEngine = try {
            JavaScriptEngine()
        } catch (e: java.lang.Error) {
            Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
            Log.error(e)
            null
        }

        // Installed before the script is evaluated, so the script can already reach the store
        // while it loads.
        jsEngine?.set("window", AdSelectorJavaInterface::class.java, object : AdSelectorJavaInterface {
            // A null key returns null without looking up the store.
            override fun richieGlobalParams(key: String?): String? = key?.let(globalParameters::get)

            override fun setRichieGlobalParams(key: String?, value: String?, expiry: Int) {
                if (key != null) {
                    // Only a positive expiry is passed on, converted to Double. Zero or a negative
                    // value stores the entry without an expiry.
                    if (expiry > 0) {
                        globalParameters.set(key, value, expiry.toDouble())
                    } else {
                        globalParameters.set(key, value)
                    }
                }
            }
        })

        jsEngine?.evaluate(adSelectorJavascript)
        // Every later method calls into this global as, so this step has to come after the script
        // defines adSelector.
        jsEngine?.evaluate("var as = adSelector.getInstance()")
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) = Log.debug {
        "$adIdentifier, $slotName"
    }.also {
        try {
            // JSONObject.quote turns each argument into an escaped JS string literal. For example,
            // the text a"b becomes "a\"b", so a quote inside an id cannot break the expression.
            jsEngine?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) = Log.debug {
        "$adIdentifier, $slotName"
    }.also {
        try {
            jsEngine?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) = Log.debug {
        "Enabling ad: $identifier"
    }.also {
        try {
            jsEngine?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAd(slot: String): String? = Log.debug {
        "slot: $slot"
    }.let {
        var action: String? = null
        // For slot front this gives {"slotName":"front"}. The result is stringified in JS, so the
        // engine hands back a String.
        var context = "{\"slotName\":${JSONObject.quote(slot)}}"
        try {
            action = jsEngine?.evaluate("JSON.stringify(as.getAd($context))") as String?
        } catch (e: Exception) {
            Log.error(e)
        }
        action
    }

    override fun getAdList(): List<SlotAdInfo>? {
        var result: List<SlotAdInfo>? = null

        try {
            // With no engine, the non-null cast throws, and the catch below leaves the result
            // null.
            val adsJSON = jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String

            val jsonArray = JSONArray(adsJSON)
            result = buildList {
                for (i in 0 until jsonArray.length()) {
                    val adInfo = jsonArray.getJSONObject(i)
                    // A missing id or a malformed url throws, which makes the whole list null
                    // instead of partial. A missing byteSize becomes 0 through optLong.
                    add(
                        SlotAdInfo(
                            adInfo.getString("id"),
                            URL(adInfo.getString("url")),
                            adInfo.optLong("byteSize")
                        )
                    )
                }
            }
        } catch (e: Exception) {
            Log.error(e)
        }

        return result
    }

    override fun getState(): String? {
        var state: String? = null
        try {
            state = jsEngine?.evaluate("as.getState()") as String?
        } catch (e: Exception) {
            Log.error(e)
        }
        return state
    }

    override fun release() {
        // Closes the engine and clears it, so a second release and all later calls do nothing.
        jsEngine?.run {
            close()
            jsEngine = null
        }
    }

    override fun setState(state: String) {
        try {
            // The state is passed as a quoted literal, so any text arrives in the script
            // unchanged.
            jsEngine?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    /**
     * Kotlin side of the window object; the script calls these methods to read and write
     * globalParameters.
     */
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?
        fun setRichieGlobalParams(key: String?, value: String?, expiry: Int)
    }
}
