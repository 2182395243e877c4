package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/**
 * A data class to hold In-app update configuration.
 */
data class InAppUpdateConfig(
        @SerializedName("enabled")
        val isEnabled: Boolean,
        @SerializedName("flexible_update_threshold_days")
        val flexibleUpdateThreshold: Int,
        @SerializedName("immediate_update_threshold_days")
        val immediateUpdateThreshold: Int
)
