/*
 * Holds only the puzzle's dimensions; equality compares that size.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.IntSize

data class SudokuModel(val size: IntSize)
