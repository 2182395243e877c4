/*
 * Gson-mapped settings button whose raw type string and optional logged-in flag are read through
 * computed properties.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class SettingsViewButton(
        val title: String,
        @SerializedName("type")
        private val _type: String,
        val url: String?,
        @SerializedName("url_template")
        val urlTemplate: String?,
        val asset: String?,
        @SerializedName("logged_in_only")
        private val _loggedInOnly: Boolean?
) {
    /**
     * Maps the raw string on every read; any other value, such as "share", becomes UNKNOWN.
     */
    val type: Type
        get() = when (_type) {
            "html_asset" -> Type.HTML_ASSET
            "external_url" -> Type.EXTERNAL_URL
            "delete_account" -> Type.DELETE_ACCOUNT
            else -> Type.UNKNOWN
        }

    /**
     * A missing or null flag counts as false.
     */
    val loggedInOnly: Boolean
        get() = _loggedInOnly ?: false

    enum class Type {
        DELETE_ACCOUNT, EXTERNAL_URL, HTML_ASSET,
        // Fallback for unrecognised type values.
        UNKNOWN,
    }
}
