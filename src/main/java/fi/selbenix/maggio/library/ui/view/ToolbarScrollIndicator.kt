/*
 * Draws a horizontal bar that marks the current step out of numSteps across the view's width. The
 * bar's color and vertical extent come from an inflated child view that is kept invisible. The
 * bar's position and width are recomputed from measuredWidth on each layout, on each numSteps
 * change and on each current-step change. setScrollIndicatorProgress can move the bar between two
 * steps while a swipe is in progress. That position holds only until the next updateIndicator,
 * which snaps the bar back to currentStep.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.standalone.R

import kotlin.math.floor
import kotlin.math.max

class ToolbarScrollIndicator : RelativeLayout {
    constructor(context: Context) : super(context) {
        scrollIndicator = setUpScrollIndicator()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        scrollIndicator = setUpScrollIndicator()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        scrollIndicator = setUpScrollIndicator()
    }

    private val scrollIndicator: View
    private val paint = Paint()
    private var xIndicator = 0
    private var indicatorWidth = 0
    private var currentStep: Int = 0

    var numSteps: Int = 0
        set(value) {
            field = value
            updateIndicator()
            invalidate()
        }

    /**
     * Alpha 0 hides the child, so only the rectangle drawn in onDrawForeground is seen.
     * setWillNotDraw(false) lets this layout run its own drawing pass.
     */
    private fun setUpScrollIndicator(): View {
        inflate(context, R.layout.m_scroll_indicator_view, this)
        setWillNotDraw(false)
        val scrollIndicator = findViewById<View>(R.id.m_scroll_indicator)
        scrollIndicator.alpha = 0f
        return scrollIndicator
    }

    /**
     * The bar is at least 30dp wide, so when steps are narrower, the extra width is spread across
     * the offsets. Example: width 300px, 10 steps and a 90px minimum give stepWidth 30 and
     * overflow 6, so step 2 sits at 60 - 12 = 48.
     */
    private fun calculateXPositionForStep(step: Int): Float {
        if (numSteps == 0) {
            return 0f
        }
        val availableWidth = measuredWidth.toFloat()
        val stepWidth = availableWidth / numSteps
        val indicatorWidth = floor(max(stepWidth, Helpers.convertDpToPixels(context, 30f)))
        val widthLeftoverOverflow = (indicatorWidth - stepWidth) / numSteps
        return stepWidth * step - widthLeftoverOverflow * step
    }

    /**
     * measuredWidth is 0 before the first measure, so onLayout calls this again once the real
     * width is known.
     */
    private fun updateIndicator() {
        val availableWidth = measuredWidth.toFloat()
        val stepWidth = availableWidth / numSteps

        xIndicator = calculateXPositionForStep(currentStep).toInt()
        indicatorWidth = floor(max(stepWidth, Helpers.convertDpToPixels(context, 30f))).toInt()
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        paint.color = (scrollIndicator.background as? ColorDrawable)?.color ?: Color.BLACK
        paint.style = Paint.Style.FILL
        canvas.drawRect(
            xIndicator.toFloat(),
            scrollIndicator.top.toFloat(),
            (xIndicator + indicatorWidth).toFloat(),
            scrollIndicator.bottom.toFloat(),
            paint
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        updateIndicator()
    }

    /**
     * Redraws only when the step actually changes.
     */
    fun setCurrentStep(newCurrentStep: Int) {
        if (currentStep != newCurrentStep) {
            currentStep = newCurrentStep
            updateIndicator()
            invalidate()
        }
    }

    /**
     * -1 marks a missing item on one side. The missing step is taken as one step before the next
     * item or one step after the current item.
     */
    fun setScrollIndicatorProgress(progress: Float, currentItem: Int, nextItem: Int) {
        if (numSteps == 0 || currentItem == -1 && nextItem == -1) {
            return
        }

        val startingStep: Int
        val endingStep: Int
        when {
            currentItem == -1 -> {
                endingStep = nextItem
                startingStep = endingStep - 1
            }
            nextItem == -1 -> {
                startingStep = currentItem
                endingStep = startingStep + 1
            }
            else -> {
                startingStep = currentItem
                endingStep = nextItem
            }
        }

        val startingPos = calculateXPositionForStep(startingStep)
        val endingPos = calculateXPositionForStep(endingStep)
        // Linear interpolation, for example, progress 0.5 between positions 100 and 200 gives 150.
        // currentStep is left unchanged here.
        xIndicator = (startingPos + progress * (endingPos - startingPos)).toInt()
        invalidate()
    }
}
