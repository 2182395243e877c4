/*
 * Wraps a lazily built ad view for one slot flight and shows it to the container only after the ad
 * reports it has loaded. Both load and preload run the callback at once if the ad is already
 * loaded; otherwise they store it and build the view. onAdLoaded then marks the ad ready and runs
 * the stored callback. dispose clears everything, so a later load starts fresh.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdView
import fi.selbenix.ads.SlotAdFlight
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.Helpers

class RichieAdView(private val context: Context, private val width: Int, private val height: Int, private val slotAdFlight: SlotAdFlight) : AdViewContainer, AdView.Listener {
    private var richieAdView: AdView? = null
    private var isAdLoaded = false
    private var callback: (() -> Unit)? = null

    /**
     * Returns null until onAdLoaded fires, so the container never attaches an unloaded view.
     */
    override fun getView(): View? = if (isAdLoaded) richieAdView else null

    private fun createAdView() {
        // Repeated load or preload calls reuse the existing view instead of configuring a second
        // one.
        if (richieAdView != null) {
            return
        }
        val newRichieAdView = AdView(context)
        newRichieAdView.layoutParams = FrameLayout.LayoutParams(
            Helpers.convertDpToPixels(context, width.toFloat()).toInt(),
            Helpers.convertDpToPixels(context, height.toFloat()).toInt()
        ).apply {
            gravity = Gravity.CENTER
        }
        newRichieAdView.configure(
            slotAdFlight,
            this@RichieAdView
        )
        richieAdView = newRichieAdView
    }

    private fun loadAdView(callback: () -> Unit) {
        if (isAdLoaded) {
            callback()
            return
        }
        // Only the latest callback is kept, so an earlier pending callback is dropped and never
        // runs.
        this.callback = callback
        createAdView()
    }

    override fun didAppear() {
        richieAdView?.didAppear()
    }

    override fun didDisappear() {
        richieAdView?.didDisappear()
    }

    override fun dispose() {
        richieAdView?.dispose()
        richieAdView = null
        isAdLoaded = false
        callback = null
    }

    override fun load(callback: () -> Unit) {
        loadAdView(callback)
    }

    override fun onAdLoaded(ad: Ad?) {
        isAdLoaded = true
        callback?.invoke()
        // Cleared so a repeated load event cannot run the same callback twice.
        callback = null
    }

    override fun preload(callback: () -> Unit) {
        loadAdView(callback)
    }
}
