/*
 * Hosts a platform AdView inside Compose and reports when it is seen. The factory builds and
 * configures the view from the ad model and stores it in adView. That shared holder lets the touch
 * lambda forward every pointer event to the view, while InterceptListener decides whether
 * ancestors may intercept. Global positioning compares the ad's horizontal extent against
 * measurementSize to drive a three-state visibility value. When shouldReportVisibility is set,
 * each change of that value is turned into didAppear or didDisappear calls on the view.
 */
package fi.selbenix.maggio.reader.editions.compose

import android.view.MotionEvent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.RequestDisallowInterceptTouchEvent
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.AdView
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.EditionsAd
import fi.selbenix.maggio.reader.editions.EditionsSpreadModel

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AdSpread(
    adSpread: EditionsSpreadModel.Ad,
    manager: AdManager = Maggio.getInstance().adManager,
    shouldReportVisibility: Boolean = true,
    measurementSize: IntSize,
    touchConnection: TouchConnection? = null,
) {
    // Written only by the factory and read by the touch handler and the visibility effect; while
    // still null, events and visibility reports are silently dropped.
    val adView = remember { mutableStateOf<AdView?>(null) }
    // Starting at NotShown means nothing is reported until the ad has been fully on screen at
    // least once.
    val visibility = remember { mutableStateOf(Visibility.NotShown) }

    val interceptListener = InterceptListener(
        context = LocalContext.current,
        touchConnection = touchConnection,
    )
    val interop = RequestDisallowInterceptTouchEvent()
    val interactions = remember(interceptListener, interop) {
        { motionEvent: MotionEvent ->
            val shouldDisallow = interceptListener.shouldDisallowTouchIntercept(motionEvent)
            // Lets the decision reach scrolling ancestors so they stop or resume intercepting the
            // rest of the gesture.
            interop(shouldDisallow)
            // Forwarding happens whatever the intercept decision was; the elvis keeps the
            // expression typed when no view exists yet.
            adView.value?.dispatchTouchEvent(motionEvent) ?: Unit
            // Returning true consumes every event, so Compose content under the ad never receives
            // it.
            true
        }
    }
    val visibilityModifier = Modifier
        .fillMaxSize()
        .pointerInteropFilter(interop, interactions)
        .onGloballyPositioned(remember(measurementSize) {
            {
                // Visible only when fully on screen; becomes invisible again only when fully off screen
                val rect = it.positionInRoot()
                val left = rect.x
                val right = left + it.size.width
                val width = measurementSize.width
                // Hysteresis example with width 1080 and an ad 1080 wide: left 0 gives visible,
                // left -200 matches neither test and leaves the state unchanged, left -1100 gives
                // right -20 and so invisible.
                val visibleOnScreen = (left >= 0 && right <= width)
                val inVisibleOnScreen = (left + it.size.width < 0 || left > width)
                if (visibleOnScreen) {
                    visibility.value = Visibility.Visible
                } else if (inVisibleOnScreen && visibility.value == Visibility.Visible) {
                    visibility.value = Visibility.Invisible
                }
            }
        })

    AndroidView<AdView>(
        factory = remember(adSpread, manager) {
            {
                when (adSpread.ad) {
                    is EditionsAd.Dynamic -> {
                        AdView(it).apply {
                            // Dynamic ads are configured straight from their slot flight.
                            configure(
                                adConfiguration = adSpread.ad.slotAdFlight,
                                adListener = null,
                            )
                            adView.value = this
                        }
                    }

                    is EditionsAd.Static -> {
                        AdView(it).apply {
                            when {
                                // The first matching branch wins, so an ad with an id never falls
                                // back to the slot flight, even when getAd returns null and the
                                // view stays unconfigured.
                                adSpread.ad.adId != null -> manager.getAd(
                                    adSpread.ad.adId,
                                    adSpread.ad.containerPath,
                                )?.let { ad ->
                                    configure(
                                        adConfiguration = ad,
                                        adListener = null,
                                    )
                                }

                                adSpread.ad.slotAdFlight != null -> configure(
                                    adConfiguration = adSpread.ad.slotAdFlight,
                                    adListener = null,
                                )
                            }
                            // The view is published even if neither branch configured it.
                            adView.value = this
                        }
                    }
                }
            }
        },
        modifier = visibilityModifier,
        onRelease = {
            it.dispose()
        },
    )

    if (shouldReportVisibility) {
        // Keyed on the state value, so the block runs once per transition and not on every
        // recomposition.
        LaunchedEffect(visibility.value) {
            when (visibility.value) {
                Visibility.Visible -> adView.value?.didAppear()
                Visibility.Invisible -> adView.value?.didDisappear()
                Visibility.NotShown -> Unit
            }
        }
    }
}
