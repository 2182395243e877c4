/*
 * Holds the metered paywall settings that Gson parses from snake_case JSON keys. Optional keys
 * arrive as nulls in the underscore-prefixed fields. The public getters turn those nulls into
 * false or an empty list, so callers never see null there. Display texts are read through from the
 * nested MeterDisplayConfig.
 */
package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

data class NewsPaywallMeterConfig(
    @SerializedName("free_articles_for_period")
    val freeArticlesPerPeriod: Int,
    @SerializedName("calendar_period")
    private val _calendarPeriod: String,
    @SerializedName("display_config")
    private val displayConfig: MeterDisplayConfig,
    @SerializedName("show_full_paywall_when_all_articles_used")
    private val _showFullPaywallWhenAllArticlesUsed: Boolean?,
    @SerializedName("required_entitlements")
    private val _requiredEntitlements: List<String>?,
    @SerializedName("hide_meter_strip")
    private val _hideMeterStrip: Boolean?,
    @SerializedName("auto_consume_metered_access_on_article_appear")
    private val _autoConsumeMeteredAccessOnArticleAppear: Boolean?
) {

    val showFullPaywallWhenAllArticlesUsed: Boolean
        get() = _showFullPaywallWhenAllArticlesUsed ?: false

    val requiredEntitlements: List<String>
        get() = _requiredEntitlements ?: emptyList()

    val hideMeterStrip: Boolean
        get() = _hideMeterStrip ?: false

    val autoConsumeMeteredAccessOnArticleAppear: Boolean
        get() = _autoConsumeMeteredAccessOnArticleAppear ?: false

    val freeArticlesFormatString: PluralFormatString
        get() {
            return displayConfig.freeArticlesText
        }

    /**
     * Unlike the other getters, this one may return null, passing displayConfig's value through
     * unchanged.
     */
    val getAccessString: String?
        get() {
            return displayConfig.getAccessText
        }
}
