/*
 * Holds edition settings decoded from JSON by kotlinx.serialization, with each snake_case key
 * mapped to a Kotlin property through SerialName. The issue metadata URL is required and read with
 * UrlSerializer, while the issue list URL may be null and uses OptionalUrlSerializer.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.OptionalUrlSerializer
import fi.selbenix.common.UrlSerializer
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so under default Json settings every key must be present;
 * nullable properties accept an explicit null.
 */
@Serializable
data class EditionsConfig(
    @SerialName("epaper_ad_placement_mode")
    val epaperAdPlacementMode: String?,
    @SerialName("richie_app_id")
    override val richieAppId: String?,
    @SerialName("key")
    val key: String?,
    @SerialName("iv")
    val iv: String?,
    @SerialName("editions_issue_metadata_url")
    @Serializable(with = UrlSerializer::class)
    val editionsIssueMetadataUrl: URL,
    @SerialName("editions_issue_list_url")
    @Serializable(with = OptionalUrlSerializer::class)
    val editionsIssueListUrl: URL?,
    @SerialName("editions_issue_list_url_template")
    val editionsIssueListUrlTemplate: String?,
    @SerialName("editions_orgs")
    val editionsOrgs: List<String>?,
    @SerialName("editions_enable_crosswords")
    val enableCrosswords: Boolean?,
    @SerialName("analytics_include_pageview_duration")
    val analyticsIncludePageviewDuration: Boolean?,
    @SerialName("editions_analytics_configuration")
    val analyticsConfig: HttpAnalyticsConfiguration?,
    @SerialName("enable_editions_reader")
    val enableEditionsReader: Boolean?,
    @SerialName("crosswords_interactive_reminders_limit")
    val crosswordsInteractiveRemindersLimit: Int?,
) : SdkConfig {
    /**
     * The empty companion lets extension functions be declared on EditionsConfig.Companion.
     */
    companion object
}
