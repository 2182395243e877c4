package fi.selbenix.maggio.library.entitlements

import com.google.gson.annotations.SerializedName

/**
 * Model containing response for new entitlement JWT tokens
 *
 * **Sample API response JSON:**
 * ```
 * {
 *      "token": "....J9...",
 *      "analytics_data": {
 *          ...
 *      }
 * }
 * ```
 */
data class EntitlementsResponse(
    @field:SerializedName("token")
    val token: String,

    // optional analytics data
    @field:SerializedName("analytics_data")
    val analyticsData: Map<*, *>?
)
