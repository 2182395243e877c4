/*
 * Persists an analytics map as JSON under one key in a private SharedPreferences file. The map is
 * wrapped in SerializedAnalyticsData before Gson encodes it and unwrapped after decoding. Saving
 * null deletes the stored entry, while encoding or parse failures are logged and treated as absent
 * data rather than thrown.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply

class EntitlementsAnalyticsDataStore(
    context: Context,
    private val gson: Gson,
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    fun getAnalyticsData(): Map<*, *>? {
        val json = prefs.getString("analytics_data", null) ?: return null
        val serializedAnalyticsData = try {
            gson.fromJson(json, SerializedAnalyticsData::class.java)
        } catch (error: Throwable) {
            Log.warn(error)
            null
        }
        // Also null when the stored JSON failed to parse.
        return serializedAnalyticsData?.data
    }

    fun setAnalyticsData(data: Map<*, *>?) {
        if (data != null) {
            val json = try {
                gson.toJson(SerializedAnalyticsData(data))
            } catch (error: Throwable) {
                Log.warn(error)
                null
            }
            // If encoding failed, the previously stored value is left unchanged.
            if (json != null) {
                prefs.editAndApply {
                    putString("analytics_data", json)
                }
            }
        } else {
            prefs.editAndApply {
                remove("analytics_data")
            }
        }
    }

    data class SerializedAnalyticsData(val data: Map<*, *>)
}
