/*
 * Assigns each Styling item a row and column on a grid of screenLayouter.numberOfColumns columns
 * and skips all other items. position walks the items in order and keeps a set of occupied columns
 * for the current row; startNewRow clears that set and advances row. Floating items, and non-first
 * items with a span that follow a floating item, get their column from pickColumn, which looks for
 * a free run of span columns from the left or right edge. Carousel, sticky and normal items take
 * column 0.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FloatSide

/**
 * index is the first column of the chosen run; newRow tells the caller to start a new row before
 * marking.
 */
private data class ColumnPick(val index: Int, val newRow: Boolean) {
    companion object {
        val starting by lazy {
            ColumnPick(index = 0, newRow = true)
        }
    }
}

class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {
    private fun markColumns(set: MutableSet<Int>, index: Int, span: Int) {
        val range = index until (index + span)
        set.addAll(range)
    }

    /**
     * Returns the first free run of span columns found from the chosen edge; if none fits, it
     * falls back to column 0 on a new row. Example: 4 columns, set {0,1}, span 2, RIGHT: i=3
     * checks columns 2..3, both free, so index 2.
     */
    private fun pickColumn(set: Set<Int>, float: FloatSide, span: Int): ColumnPick {
        require(span > 0)

        val count = screenLayouter.numberOfColumns
        return when (float) {
            FloatSide.LEFT -> {
                for (i in 0 until count) {
                    if (canFitLeft(span, count, set, i)) {
                        return ColumnPick(index = i, newRow = false)
                    }
                }
                ColumnPick.starting
            }
            FloatSide.RIGHT -> {
                for (i in (0 until count).reversed()) {
                    if (canFitRight(span, set, i)) {
                        return ColumnPick(index = i - span + 1, newRow = false)
                    }
                }
                ColumnPick.starting
            }
        }
    }

    private fun canFitLeft(span: Int, count: Int, set: Set<Int>, i: Int): Boolean {
        for (idx in i until i + span) {
            if (idx >= count) { return false }
            if (set.contains(idx)) { return false }
        }
        return true
    }

    // Checks the span columns that end at column i.
    private fun canFitRight(span: Int, set: Set<Int>, i: Int): Boolean {
        for (idx in (i - span + 1)..i) {
            if (idx < 0) { return false }
            if (set.contains(idx)) { return false }
        }
        return true
    }

    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val columns = screenLayouter.numberOfColumns
        // Starts at -1 so that the first startNewRow gives row 0.
        var row = -1
        val set = mutableSetOf<Int>()
        val list = mutableListOf<ColumnPositionedItem>()

        fun startNewRow() {
            set.clear()
            ++row
        }

        var previousItemWasFloating: FloatSide? = null

        items.forEach { item ->
            val styling = item.displayItem as? DisplayItem.Styling ?: return@forEach

            val span = styling.columnSpan
            val isFirst = item.isFirstInGroup
            val floating = styling.float
            val sticky = styling.sticky

            // Items inside a carousel start a new row only when first in their group.
            if (item.isInsideCarousel) {
                if (isFirst) {
                    startNewRow()
                }
            }

            /*
                Handle placing items.
            */
            when {
                item.isInsideCarousel -> {
                    // Carousel items get column 0 and columnSpan 0 whatever their styling, and
                    // they mark no columns.
                    val f = ColumnPositionedItem(item = item, startsNewRow = isFirst, column = 0, columnSpan = 0, row = row, sticky = null)
                    list.add(f)
                }

                // Not floating, but a floating item precedes this.
                previousItemWasFloating != null && !isFirst && span > 0 -> {
                    val effectiveFloat = styling.float ?: FloatSide.LEFT
                    val pick = pickColumn(set, effectiveFloat, span = span)
                    if (pick.newRow) { startNewRow() }
                    markColumns(set = set, index = pick.index, span = span)
                    val f = ColumnPositionedItem(item = item, startsNewRow = pick.newRow, column = pick.index, columnSpan = span, row = row, sticky = null)
                    list.add(f)
                }

                // Floating item.
                floating != null -> {
                    startNewRow() // Includes set.clear().
                    // A span of 0 reserves every column. Because set was just cleared, LEFT picks
                    // 0 and RIGHT picks columns minus floatSpan, e.g. 4 - 1 = 3.
                    val floatSpan = if (span > 0) span else columns
                    val pick = pickColumn(set, floating, span = floatSpan)
                    markColumns(set = set, index = pick.index, span = floatSpan)
                    val f = ColumnPositionedItem(item = item, startsNewRow = true, column = pick.index, columnSpan = span, row = row, sticky = null)
                    list.add(f)
                }

                // Sticky item. Does not need to use set.
                sticky != null -> {
                    // Sticky items neither clear nor mark set and do not advance row, so they keep
                    // the current row number.
                    val f = ColumnPositionedItem(item = item, startsNewRow = true, column = 0, columnSpan = span, row = row, sticky = sticky)
                    list.add(f)
                }

                // Normal item - clear grid and add.
                else -> {
                    startNewRow()
                    val f = ColumnPositionedItem(item = item, startsNewRow = true, column = 0, columnSpan = span, row = row, sticky = null)
                    list.add(f)
                    markColumns(set = set, index = 0, span = if (span > 0) span else columns)
                }
            }

            // This is recorded for every Styling item, so only the item just before decides the
            // second branch.
            previousItemWasFloating = styling.float
        }

        return list
    }
}
