/*
 * Stores each meter key as one JSON object string in a private preferences file. Reading turns
 * JSON arrays back into string arrays and numbers into Long values.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps the news paywall meter's values in shared preferences, as JSON: lists of strings and whole numbers.
 */
internal class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {
    /**
     * One preferences file holds every meter key.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("news_paywall_meter", Context.MODE_PRIVATE)

    /**
     * Returns null when the key has no value or its JSON does not parse.
     */
    override fun get(key: String): Map<String, Any>? {
        val json = preferences.getString(key, null) ?: return null
        return try {
            val jsonObject = JSONObject(json)
            buildMap {
                for (name in jsonObject.keys()) {
                    // Every number comes back as a Long, so a stored 2.5 reads back as 2. Array
                    // elements are read as strings.
                    when (val value = jsonObject.get(name)) {
                        is JSONArray -> put(name, Array(value.length()) { value.getString(it) })
                        is Number -> put(name, value.toLong())
                        else -> put(name, value)
                    }
                }
            }
        } catch (e: JSONException) {
            // Bad JSON is logged and treated as no data.
            Log.warn(e)
            null
        }
    }

    override fun set(key: String, data: Map<String, Any>) {
        val jsonObject = JSONObject()
        for ((name, value) in data) {
            // Kotlin arrays are wrapped in JSONArray; other values are put as they are.
            jsonObject.put(name, if (value is Array<*>) JSONArray(value.toList()) else value)
        }
        // Replaces the whole entry for the key; apply writes in the background.
        preferences.edit().putString(key, jsonObject.toString()).apply()
    }
}
