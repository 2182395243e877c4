/*
 * Lays out edition cover cards, each an inflated item binding with an image and a title, as a grid
 * inside a custom ViewGroup. update stores the editions and collaborators, pushes active download
 * progress into per-edition view holders, rebuilds the child views and requests layout. onMeasure
 * picks the column and row counts and computes one size per cover. onLayout then places the cards
 * row by row, centering short rows when gravity is centered, and asks the cover provider for a
 * bitmap when the shown one is narrower than its slot. A tap is mapped back to its edition through
 * the card's tag and emitted on a shared flow.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.displayResolution
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class LatestEditionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs), View.OnClickListener, EditionTapSource {

    /**
     * Keyed by edition id and rebuilt on each update; download updates for ids with no holder here
     * are dropped by the safe call.
     */
    private val issueViewHolders = mutableMapOf<UUID, EditionViewHolder>()

    /**
     * Default settings give no replay and no buffer, so a tap emitted while nothing collects is
     * lost.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    /**
     * Index i here matches index i in editions and coverSizes; onLayout and onClick rely on this
     * parallel order.
     */
    private var editionViews: MutableList<MRecyclerGridItemIssueBinding> = mutableListOf()
    private var editions: List<Edition> = emptyList()
    /**
     * Filled by onMeasure and read by onLayout, so a layout pass needs a prior measure with the
     * same editions.
     */
    private var coverSizes: List<IntSize> = emptyList()

    private var coverProvider: EditionCoverBitmapProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null

    private var gravity = Gravity.CENTER_HORIZONTAL
    private var layoutPriority = LatestEditionsViewLayoutMode.FILL_WIDTH
    /**
     * Column and row counts stay zero until onMeasure runs with editions, and onLayout does
     * nothing while either is zero.
     */
    private var columnCount = 0
    private var rowCount = 0

    private var editionsTitleColor = ContextCompat.getColor(context, R.color.m_card_issue_text_title)

    private val inflater = LayoutInflater.from(context)

    /**
     * Both sizes are fixed at construction; onMeasure uses one of them only when the height is
     * unspecified, to choose the column count.
     */
    private val portraitSize: IntSize
    private val landscapeSize: IntSize

    private var scope: CoroutineScope? = null

    init {
        val displayResolution = displayResolution(context)
        portraitSize = IntSize(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight)
        landscapeSize = IntSize(displayResolution.landscapeScreenWidth, displayResolution.landscapeScreenHeight)
    }

    /**
     * Update the view
     *
     * @param editions the editions to display
     * @param coverProvider a cover bitmap provider
     * @param downloadCoordinator the download coordinator to use for view updates with download information
     * @param gravity Use [Gravity.CENTER_HORIZONTAL] or [Gravity.START] to control the alignment of the grid of issue cards
     * @param layoutMode Layout mode specifies how the dimensions of the covers are calculated.
     *  See [LatestEditionsViewLayoutMode] for details.
     * @param scope the coroutine scope to use for launching the coroutines
     */
    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverBitmapProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        this.layoutPriority = layoutMode
        this.scope = scope

        // The collector runs for the life of the given scope and forwards each active download to
        // the holder of its edition.
        downloadCoordinator.activeDownloadsFlow
            .onEach { downloads ->
                downloads.values.forEach { downloadInformation ->
                    issueViewHolders[downloadInformation.edition.id]?.updateDownloadInformation(downloadInformation)
                }
            }
            .launchIn(scope)

        // Old holders are cleared before createViews refills the map, so removed editions no
        // longer receive download updates.
        issueViewHolders.clear()
        removeAllViews()
        createViews(scope)

        // Triggers onMeasure, which computes the column count and cover sizes the new children
        // need before onLayout can place them.
        requestLayout()
    }

    /**
     * The color is applied to titles when createViews inflates cards, so existing titles pick it
     * up only at the next update.
     */
    fun setIssuesTitleColor(@ColorInt editionsTitleColor: Int) {
        this.editionsTitleColor = editionsTitleColor
        invalidate()
    }

    /**
     * Scales each row's covers so they share one height and together fill the width of the row's
     * filled columns. Example: width 1000, spacing 20, 3 columns gives totalWidth 960 and
     * safeWidth 320; covers 200x300, 300x300 and 200x300 give safeHeight 480, virtual widths 320,
     * 480 and 320 (sum 1120), and final widths ceil(320/1120*960)=275, 412 and 275 with heights
     * 413, 412 and 413.
     */
    private fun calculateCoverSizes(
        availableWidth: Int,
        columnCount: Int,
        rowCount: Int,
        editions: List<Edition>,
        context: Context
    ): List<IntSize> {
        if (editions.isEmpty()) return ArrayList()

        val coverSizes = ArrayList<IntSize>(editions.size)

        // Column width left after removing one spacing per gap between columns.
        val totalWidth = availableWidth - context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt() * (columnCount - 1)

        val safeWidth = (totalWidth.toFloat() / columnCount).toInt()

        // Tallest height any cover would have at the plain column width; all virtual tiles are
        // sized to this height.
        var safeHeight = 0
        editions.forEach { edition ->
            val height = floor(((safeWidth * edition.coverSize.height).toFloat() / edition.coverSize.width).toDouble()).toInt()
            safeHeight = max(safeHeight, height)
        }

        for (row in 0 until rowCount) {
            var fullWidth = 0
            var filledColumns = 0

            for (col in 0 until columnCount) {
                val index = row * columnCount + col
                if (index >= editions.size) break

                val edition = editions[index]
                val width = ((safeHeight * edition.coverSize.width).toFloat() / edition.coverSize.height).toInt()
                fullWidth += width

                filledColumns++
            }

            // A short row gets only the width of the columns it fills; with 2 of 3 columns filled
            // above, that is 960 - 320 = 640.
            val totalWidthForFilledColumns = totalWidth - (columnCount - filledColumns) * safeWidth

            for (col in 0 until columnCount) {
                val index = row * columnCount + col
                if (index >= editions.size) break

                val edition = editions[index]
                val virtualTileWidth = ((safeHeight * edition.coverSize.width).toFloat() / edition.coverSize.height).toInt()

                // Ceil can make a row a few pixels wider than its target, as in 275 + 412 + 275 =
                // 962 against 960.
                val coverWidth = ceil((virtualTileWidth.toFloat() / fullWidth * totalWidthForFilledColumns).toDouble()).toInt()
                val coverHeight = ceil((coverWidth.toFloat() * edition.coverSize.height / edition.coverSize.width).toDouble()).toInt()

                coverSizes.add(IntSize(coverWidth, coverHeight))
            }
        }

        return coverSizes
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        // Without editions or card views the view takes no vertical space.
        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(availableWidth, 0)
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            val size = AndroidVersionUtils.displaySize(context)
            val horizontalPadding = context.resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt()
            val longerSide = max(size.width, size.height) - horizontalPadding * 2
            val shorterSide = min(size.width, size.height) - horizontalPadding * 2
            val isPortrait = size.width < size.height
            // Example: a 1080x2340 display with a 48 px margin and density 2.75 gives (1080 - 96)
            // / 2.75 = 357 dp, which FILL_WIDTH maps to 2 columns.
            val availableWidthInDp = ((if (isPortrait) shorterSide else longerSide) / context.resources.displayMetrics.density).toInt()

            val displaySize = if (isPortrait) portraitSize else landscapeSize
            columnCount = calculateNumColumnsForEffectiveWidth(availableWidthInDp, layoutPriority, displaySize)
            // Rounds up, so 5 editions in 2 columns make 3 rows with the last one short.
            rowCount = ceil(editions.size.toFloat() / columnCount).toInt()

            // Covers are sized from the display width minus margins, while the measured width
            // still comes from the spec.
            val availableWidthInPixels = if (isPortrait) shorterSide else longerSide
            coverSizes = calculateCoverSizes(availableWidthInPixels, columnCount, rowCount, editions, context)
            val totalHeight = calculateTotalHeight(rowCount, columnCount, coverSizes, context)
            setMeasuredDimension(availableWidth, totalHeight)
        } else {
            columnCount = editions.size
            rowCount = 1
            coverSizes = calculateCoverSizes(availableWidth, columnCount, rowCount, editions, context)
            setMeasuredDimension(availableWidth, availableHeight)
        }
    }

    private fun calculateNumColumnsForEffectiveWidth(availableWidthInDp: Int, layoutType: LatestEditionsViewLayoutMode, size: IntSize?): Int {
        return when (layoutType) {
            LatestEditionsViewLayoutMode.FILL_WIDTH -> calculateNumColumnsForFillWidthMode(availableWidthInDp)
            LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> calculateNumColumnsForReducedHeightMode(availableWidthInDp)
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> calculateNumColumnsForFillWidthModeExtraHeight(availableWidthInDp, size)
            LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> calculateNumColumnsForLessReducedHeightMode(availableWidthInDp, size)
        }
    }

    /**
     * A size of at least 450 dp whose size is not wider than tall gets exactly 2 columns; other
     * cases fall back to FILL_WIDTH.
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(availableWidthInDp: Int, size: IntSize?): Int {
        if (size == null || availableWidthInDp < 450) return calculateNumColumnsForFillWidthMode(availableWidthInDp)

        return if (size.width > size.height) {
            calculateNumColumnsForFillWidthMode(availableWidthInDp)
        } else {
            2
        }
    }

    private fun calculateNumColumnsForFillWidthMode(availableWidthInDp: Int): Int {
        return when {
            // Thresholds are in dp: below 450 gives 2, below 800 gives 3, below 1100 gives 4,
            // otherwise 5.
            availableWidthInDp < 450 -> 2
            availableWidthInDp < 800 -> 3
            availableWidthInDp < 1100 -> 4
            else -> 5
        }
    }

    /**
     * A portrait size at 450 dp or more picks 3 columns when height/width exceeds 1.4, otherwise
     * 5; for example 1600x2560 (1.6) gives 3 and 1536x2048 (1.33) gives 5.
     */
    private fun calculateNumColumnsForLessReducedHeightMode(availableWidthInDp: Int, size: IntSize?): Int {
        if (size == null || availableWidthInDp < 450) return calculateNumColumnsForReducedHeightMode(availableWidthInDp)

        return if (size.width > size.height) {
            calculateNumColumnsForReducedHeightMode(availableWidthInDp)
        } else {
            val aspectRatio = size.height.toFloat() / size.width
            if (aspectRatio > 1.4f) 3 else 5
        }
    }

    /**
     * More columns than FILL_WIDTH at each threshold make covers narrower and so shorter.
     */
    private fun calculateNumColumnsForReducedHeightMode(availableWidthInDp: Int): Int {
        return when {
            availableWidthInDp < 450 -> 3
            availableWidthInDp < 800 -> 5
            availableWidthInDp < 1100 -> 6
            else -> 7
        }
    }

    /**
     * Sums each row's cover height plus label height, plus double spacing between rows. Example: 3
     * rows of 413 px covers, 63 px labels and 40 px row spacing give 3*476 + 2*40 = 1508.
     */
    private fun calculateTotalHeight(
        rowCount: Int,
        columnCount: Int,
        coverSizes: List<IntSize>,
        context: Context
    ): Int {
        val baseSpacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val verticalSpacing = baseSpacing * 2

        // Base height of the label and padding
        val labelHeight = (23 * context.resources.displayMetrics.density).toInt()

        var totalHeight = 0

        for (row in 0 until rowCount) {
            // Takes the row's first cover, since covers in a row share one height up to rounding.
            val maxHeightInRow = coverSizes[row * columnCount].height
            totalHeight += maxHeightInRow + labelHeight
        }

        // Add vertical spacing between rows
        totalHeight += (rowCount - 1) * verticalSpacing

        return totalHeight
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (editionViews.isEmpty()) return
        if (columnCount == 0 || rowCount == 0) return

        val availableWidth = right - left

        val baseSpacing = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val verticalSpacing = baseSpacing * 2

        var verticalOffset = 0

        // Base height of the label and padding
        val labelHeight = (23 * context.resources.displayMetrics.density).toInt()

        for (row in 0 until rowCount) {
            // Only the last row can hold fewer cards than columnCount.
            val elementsInRow = min(editionViews.size - row * columnCount, columnCount)

            var spacing: Int
            var leftOffset: Int
            // A short row under center gravity spreads its leftover width. Example: width 1000,
            // two 275 px covers and spacing 20 leave 430; spacing becomes min(275, 430/3) = 143
            // and leftOffset (430 - 143) / 2 = 143.
            if (gravity == Gravity.CENTER_HORIZONTAL && elementsInRow < columnCount) {
                val fillFactor = columnCount * row
                val totalOfAllWidthsInRow = (fillFactor until fillFactor + elementsInRow).sumOf { coverSizes[it].width }

                val gaps = (elementsInRow - 1)
                val spaceForGaps = gaps * baseSpacing
                val remainingSpace = availableWidth - (totalOfAllWidthsInRow + spaceForGaps)

                spacing = if (elementsInRow > 1) {
                    val newAverageSquareSide = totalOfAllWidthsInRow.toFloat() / elementsInRow
                    // Spacing is limited by the remaining space
                    min(newAverageSquareSide, remainingSpace.toFloat() / (elementsInRow + 1)).toInt()
                } else {
                    // A single card gets no spacing and so sits centered at remainingSpace / 2.
                    0
                }

                leftOffset = (remainingSpace - spacing) / 2
            } else {
                // Full rows, or any row without center gravity, use the base spacing; START
                // gravity also indents the first card by one spacing.
                spacing = baseSpacing
                leftOffset = if (gravity == Gravity.START) baseSpacing else 0
            }

            var horizontalOffset = leftOffset
            for (col in 0 until columnCount) {
                val itemIndex = row * columnCount + col

                if (itemIndex >= editionViews.size) break

                val coverSize = coverSizes[itemIndex]
                val edition = editionViews[itemIndex]
                val editionCoverView = edition.mImage

                with(editionCoverView) {
                    // The image's layout params are set to the computed cover size before the card
                    // is measured, so the card measures with the cover at that size.
                    val layoutParams = layoutParams
                    layoutParams.width = coverSize.width
                    layoutParams.height = coverSize.height
                    editionCoverView.layoutParams = layoutParams
                }
                // The title is made as wide as its cover so the label fits the card.
                edition.mName.width = coverSize.width

                edition.root.measure(coverSize.width, coverSize.height + labelHeight)
                edition.root.layout(
                    horizontalOffset,
                    verticalOffset,
                    horizontalOffset + coverSize.width,
                    verticalOffset + coverSize.height + labelHeight
                )

                horizontalOffset += coverSize.width + spacing

                val item = editions[itemIndex]

                // A cover is requested only when the shown bitmap is narrower than the slot, so
                // repeated layouts do not reload covers already loaded at a large enough size.
                if (!coverIsLoaded(editionCoverView, coverSize.width)) {
                    coverProvider?.let {
                        configureCoverWithoutResizing(item, edition, it)
                    }
                }
            }

            // Uses the same first-cover height and label height as calculateTotalHeight, keeping
            // layout in step with the measured height.
            val maxHeightInRow = coverSizes[columnCount * row].height
            verticalOffset += maxHeightInRow + labelHeight + verticalSpacing
        }
    }

    /*
     * Checks whether the displayed cover bitmap is at least as wide as required.
     */
    private fun coverIsLoaded(view: ImageView, requiredWidth: Int): Boolean {
        // A drawable that is not a BitmapDrawable counts as loaded; a missing drawable or a null
        // bitmap does not.
        return view.drawable != null && (view.drawable !is BitmapDrawable || (view.drawable as BitmapDrawable).bitmap != null && (view.drawable as BitmapDrawable).bitmap.width >= requiredWidth)
    }

    private fun createViews(scope: CoroutineScope) {
        // The list is reset before the early returns, so with no editions or no provider no cards
        // exist and onMeasure reports zero height.
        editionViews = mutableListOf()
        if (editions.isEmpty()) return
        val coverProvider = coverProvider ?: return

        val count = editions.size

        for (i in 0 until count) {
            val edition = editions[i]
            // Inflated against this view but not attached, so addView below adds each card once.
            val view = MRecyclerGridItemIssueBinding.inflate(inflater, this, false).apply {
                mName.text = edition.title
                mName.setTextColor(editionsTitleColor)
                mImage.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            editionViews.add(view)
            addView(view.root)

            // Each holder shares the tapped flow and scope with this view.
            issueViewHolders[edition.id] = EditionViewHolder(view, coverProvider, mutableEditionTappedFlow, scope)

            // The tag stores the card's position, which onClick uses to find its edition.
            view.root.tag = i
            view.root.isClickable = true
            view.root.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {
        val index = view.tag as Int

        // Guards against a tag beyond the current editions list.
        if (index >= editions.size) return

        // If update has never run, scope is null and the tap is not emitted.
        scope?.launch {
            mutableEditionTappedFlow.emit(editions[index])
        }
    }
}
