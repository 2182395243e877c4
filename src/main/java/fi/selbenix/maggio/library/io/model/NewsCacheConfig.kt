/*
 * Holds manual news-caching settings read by Gson; a missing manual_enabled counts as disabled,
 * and default() yields a disabled config without explanation.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class NewsCacheConfig(
    @SerializedName("manual_enabled")
    private val manualEnabled: Boolean?,
    @SerializedName("manual_explanation")
    val manualCachingExplanation: String?
) {

    fun isManualCachingEnabled() = manualEnabled ?: false

    companion object {
        fun default() = NewsCacheConfig(
            manualEnabled = false,
            manualCachingExplanation = null
        )
    }
}
