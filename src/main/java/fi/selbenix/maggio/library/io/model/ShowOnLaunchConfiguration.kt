/*
 * Holds one launch-screen entry read by Gson. The nullable JSON flags stay private and are exposed
 * through getters that treat a missing value as false.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

data class ShowOnLaunchConfiguration(
    @SerializedName("asset")
    val asset: String,
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("accept_legacy_welcome_screen_flag")
    private val _acceptLegacyFlag: Boolean?,
    @SerializedName("trigger_js")
    val triggerJs: String?,
    @SerializedName("display_always")
    private val _alwaysDisplay: Boolean?
) {
    val acceptLegacyFlag: Boolean
        get() = _acceptLegacyFlag ?: false

    val alwaysDisplay: Boolean
        get() = _alwaysDisplay ?: false

    /**
     * An entry that has trigger_js gets no shown flag stored in preferences.
     */
    val shouldPersistShownFlagInPreferences: Boolean
        get() = triggerJs == null

}
