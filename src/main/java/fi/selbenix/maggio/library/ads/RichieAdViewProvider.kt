/*
 * Parses a JSON list of ad size alternatives and turns the first alternative that fits a given
 * width and has an ad flight into a sized ad view. createAdView filters the alternatives by their
 * optional width bounds, asks the AdManager for a flight per slot name in list order, then scales
 * the chosen alternative's native size toward the width. The context and consent strings are only
 * stored and read back through the setters and getters. createAdView returns null while no context
 * is set.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize
import kotlin.math.max
import kotlin.math.min

class RichieAdViewProvider(private val adManager: AdManager) : AdViewProvider {
    private var context: Context? = null
    private var usPrivacyConsentString: String? = null
    private var iabConsentString: String? = null

    override fun getId(): String = AD_PROVIDER_ID
    override fun getContext(): Context? = context
    override fun setContext(context: Context?) { this.context = context }
    override fun getUsPrivacyConsentString(): String? = usPrivacyConsentString
    override fun setUsPrivacyConsentString(usPrivacyConsent: String?) { usPrivacyConsentString = usPrivacyConsent }
    override fun getIabConsentString(): String? = iabConsentString
    override fun setIabConsentString(iabConsent: String?) { iabConsentString = iabConsent }

    companion object {
        const val AD_PROVIDER_ID = "richie"
    }

    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        val context = this.context ?: return null
        val adViewSizeAlternatives = Gson().fromJson(adData, RichieAdViewSizeAlternatives::class.java) ?: return null

        // If the JSON has no alternatives list, no view is created.
        val alternatives = adViewSizeAlternatives.alternatives
            ?.filter { adViewSizeAlternative ->
                val maxWidth = adViewSizeAlternative.maxWidth ?: Int.MAX_VALUE
                // A missing bound defaults to the Int extreme, so it never excludes a width; min
                // 300 with no max accepts width 320.
                val minWidth = adViewSizeAlternative.minWidth ?: Int.MIN_VALUE

                // Both bounds are inclusive.
                maxWidth >= width && minWidth <= width
            } ?: return null

        // A flight is requested for the alternatives that fit the width, in order, until one
        // returns a flight; that flight is kept together with its alternative
        var slotAdFlight: SlotAdFlight? = null
        var finalAlternative: RichieAdViewSizeAlternative? = null
        alternatives.forEach { alternative ->
            if (slotAdFlight != null) return@forEach
            slotAdFlight = adManager.nextFlightForSlot(alternative.slotName)
            if (slotAdFlight != null) {
                finalAlternative = alternative
            }
        }

        // The vars are captured by the lambda, so they are copied to vals to allow the null checks
        // below to smart-cast them.
        val localSlotAdFlight = slotAdFlight
        val localFinalAlternative = finalAlternative
        if (localSlotAdFlight == null || localFinalAlternative == null) return null

        val size = localFinalAlternative.sizeToFitInWidth(width)
        return RichieAdView(context, size.width, size.height, localSlotAdFlight)
    }

    data class RichieAdViewSizeAlternatives(
        @SerializedName("alternatives")
        val alternatives: List<RichieAdViewSizeAlternative>?
    )

    data class RichieAdViewSizeAlternative(
        @SerializedName("slot_name")
        val slotName: String,
        @SerializedName("native_width")
        val nativeWidth: Int,
        @SerializedName("native_height")
        val nativeHeight: Int,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("scale_down_to_min_width")
        val scaleDownToMinWidth: Int,
        @SerializedName("scale_up_to_max_width")
        val scaleUpToMaxWidth: Int,
    ) {
        fun sizeToFitInWidth(width: Int): IntSize {
            // A value of zero or less turns off scaling in that direction.
            val canScaleUp = scaleUpToMaxWidth > 0
            val canScaleDown = scaleDownToMinWidth > 0

            val isNarrower = nativeWidth < width
            val isWider = nativeWidth > width

            return when {
                isNarrower && canScaleUp -> {
                    val adjustedWidth = min(width, scaleUpToMaxWidth)
                    // Height keeps the native aspect ratio: native 300x250, width 400, scale-up
                    // limit 360 gives width 360 and height 250*360/300 = 300.
                    val adjustedHeight = (nativeHeight * adjustedWidth).toFloat() / nativeWidth
                    IntSize(adjustedWidth, adjustedHeight.toInt())
                }
                isWider && canScaleDown -> {
                    // Width never goes below the scale-down limit: native 300x250, width 200,
                    // limit 250 gives width 250 and height 208.33, which toInt truncates to 208.
                    val adjustedWidth = max(width, scaleDownToMinWidth)
                    val adjustedHeight = (nativeHeight * adjustedWidth).toFloat() / nativeWidth
                    IntSize(adjustedWidth, adjustedHeight.toInt())
                }
                else -> {
                    // Reached when the width equals the native width or scaling that way is off,
                    // so the result can be wider than the requested width.
                    IntSize(nativeWidth, nativeHeight)
                }
            }
        }
    }
}
