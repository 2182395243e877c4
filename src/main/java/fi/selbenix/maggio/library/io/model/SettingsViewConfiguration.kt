/*
 * Models the settings screen configuration read with Gson: optional display styling and an
 * optional list of extra button groups. DisplayConfig nests a title font, button and toggle styles
 * keyed by string, and a Colors record of ColorGroup values.
 */
package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.FontConfig
import fi.selbenix.maggio.library.ui.config.ButtonDisplayConfig

/**
 * Both fields are nullable, so callers must handle an absent display config or group list.
 */
data class SettingsViewConfiguration(
        @SerializedName("display_config")
        val displayConfig: DisplayConfig?,
        @SerializedName("extra_groups")
        val extraGroups: List<SettingsViewGroup>?
) {
    data class DisplayConfig(
            @SerializedName("groups_title_font")
            val groupsTitleFont: FontConfig,
            @SerializedName("buttons")
            val buttons: Map<String, ButtonDisplayConfig>,
            @SerializedName("toggles")
            val toggles: Map<String, ToggleDisplayConfig>,
            @SerializedName("colors")
            val colors: Colors
    )

    /**
     * Styling for one toggle, stored as a value in DisplayConfig.toggles.
     */
    data class ToggleDisplayConfig(
            @SerializedName("font")
            val font: FontConfig,
            @SerializedName("selection_color")
            val selectionColor: ColorGroup
    )

    /**
     * Color groups for the screen background, group boxes and borders, group titles and help text.
     */
    data class Colors(
            @SerializedName("background")
            val background: ColorGroup,
            @SerializedName("groups_background")
            val groupsBackground: ColorGroup,
            @SerializedName("groups_border")
            val groupsBorder: ColorGroup,
            @SerializedName("groups_title")
            val groupsTitle: ColorGroup,
            @SerializedName("help_text")
            val helpText: ColorGroup
    )
}
