/*
 * Models an RGBA color read from JSON keys r, g, b and a.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

data class Color(
    @SerializedName("r") val red: Double,
    @SerializedName("g") val green: Double,
    @SerializedName("b") val blue: Double,
    @SerializedName("a") val alpha: Double,
) {
    val asColorInt: Int
        get() {
            // Android's float argb overload expects each component from 0 to 1, not 0 to 255.
            return android.graphics.Color.argb(alpha.toFloat(), red.toFloat(), green.toFloat(), blue.toFloat())
        }
}
