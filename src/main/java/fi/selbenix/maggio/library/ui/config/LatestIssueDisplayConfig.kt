/*
 * Pairs a title font with the default button style, read from the JSON keys title and
 * default_button.
 */
package fi.selbenix.maggio.library.ui.config

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.appconfig.FontConfig

data class LatestIssueDisplayConfig(
    @SerializedName("title")
    val title: FontConfig,

    @SerializedName("default_button")
    val defaultButton: ButtonDisplayConfig,
)
