package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

import fi.selbenix.maggio.library.util.PluralFormatString

/**
 * Meter texts that Gson fills from the SerializedName keys. getAccessText is null when its key is
 * absent.
 */
data class MeterDisplayConfig(
    @SerializedName("meter_free_articles_text")
    val freeArticlesText: PluralFormatString,
    @SerializedName("meter_get_access_text")
    val getAccessText: String?
)
